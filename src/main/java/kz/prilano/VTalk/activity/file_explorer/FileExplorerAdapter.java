/*
 * Binds file items into one of four row layouts, picked by the display mode (1 details list, 2
 * gallery grid) and by whether the file's MIME type names an image. getItemViewType encodes that
 * choice as an ordinal of FileViewTypes, and onCreateViewHolder decodes it to inflate the matching
 * layout and holder. Filling each row is left to the holder's bind. Changing the mode through
 * setFileExplorerMode rebinds every row, so the view types are recomputed.
 */
package kz.prilano.VTalk.activity.file_explorer;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.file_explorer.view_holders.FileBaseDetailsHolder;
import kz.prilano.VTalk.activity.file_explorer.view_holders.FileBaseGalleryHolder;
import kz.prilano.VTalk.activity.file_explorer.view_holders.FileBaseHolder;
import kz.prilano.VTalk.activity.file_explorer.view_holders.FilePicDetailsHolder;
import kz.prilano.VTalk.activity.file_explorer.view_holders.FilePicGalleryHolder;
import kz.prilano.VTalk.core.FileExplorerItem;
import kz.prilano.VTalk.core.RecyclerViewAdapter;

public class FileExplorerAdapter extends RecyclerViewAdapter<FileBaseHolder, FileExplorerItem> implements Constants {
    public FileExplorerAdapter(ArrayList<FileExplorerItem> items, int fileExplorerMode) {
        // The list is kept by reference, so the activity's later changes to it show up after a
        // notify call.
        this.items = items;
        this.fileExplorerMode = fileExplorerMode;
    }

    @Override
    public FileBaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FileBaseHolder baseHolder;

        // viewType is an ordinal from getItemViewType, so values()[viewType] recovers the same
        // constant. The two details types share one layout and the two gallery types share
        // another; only the holder class differs for images.
        switch (FileViewTypes.values()[viewType]) {
            case DETAILS_BASE:
                View file_item = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_explorer_item,
                        parent, false);
                baseHolder = new FileBaseDetailsHolder(file_item);
                break;
            case DETAILS_PIC:
                file_item = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_explorer_item,
                        parent, false);
                baseHolder = new FilePicDetailsHolder(file_item);
                break;
            case GALLERY_BASE:
                file_item = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_explorer_item_gallery,
                        parent, false);
                baseHolder = new FileBaseGalleryHolder(file_item);
                break;
            case GALLERY_PIC:
                file_item = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_explorer_item_gallery,
                        parent, false);
                baseHolder = new FilePicGalleryHolder(file_item);
                break;
            default:
                Log.i("adapter", "empty view");
                baseHolder = null;
                break;
        }

        return baseHolder;
    }

    @Override
    public void onBindViewHolder(FileBaseHolder holder, int position) {
        FileExplorerItem fileExplorerItem = items.get(position);
        holder.bind(fileExplorerItem);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Falls back to DETAILS_BASE for a missing item and for any mode other than 1 or 2. For
        // example, in mode 2 a MIME type of "image/png" gives GALLERY_PIC, ordinal 3, while
        // "application/pdf" in mode 1 gives DETAILS_BASE, ordinal 0.
        FileViewTypes fileViewType = FileViewTypes.DETAILS_BASE;
        if(items != null && position < items.size() && items.get(position) != null) {
            String mime;

            // 1 - details list, 2 - gallery grid
            switch(fileExplorerMode) {
                case 1:
                    fileViewType = FileViewTypes.DETAILS_BASE;

                    mime = FileUtils.getMimeType(items.get(position).getFile());
                    // A null MIME type keeps the non-image layout, and any type containing
                    // "image", such as "image/jpeg", selects the picture holder.
                    if(mime != null && mime.contains("image"))
                        fileViewType = FileViewTypes.DETAILS_PIC;
                    break;
                case 2:
                    fileViewType = FileViewTypes.GALLERY_BASE;

                    mime = FileUtils.getMimeType(items.get(position).getFile());
                    if(mime != null && mime.contains("image"))
                        fileViewType = FileViewTypes.GALLERY_PIC;
                    break;
            }
        }
        return fileViewType.ordinal();
    }

    public void setFileExplorerMode(int fileExplorerMode) {
        this.fileExplorerMode = fileExplorerMode;
        // notifyDataSetChanged makes RecyclerView ask getItemViewType again for every row, so the
        // existing holders are replaced with the other mode's layouts.
        notifyDataSetChanged();
    }

    public int getFileExplorerMode() {
        return fileExplorerMode;
    }

    private int fileExplorerMode;

    /**
     * Declaration order matters: the ordinals are the view-type ints passed between
     * getItemViewType and onCreateViewHolder.
     */
    private enum FileViewTypes {
        DETAILS_BASE,
        DETAILS_PIC,
        GALLERY_BASE,
        GALLERY_PIC
    }
}
