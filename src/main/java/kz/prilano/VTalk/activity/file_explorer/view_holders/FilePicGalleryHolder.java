/*
 * Shows a picture as a gallery tile: the base bind sets the name and a fallback icon, then Glide
 * decodes the file at its path into that icon's view.
 */
package kz.prilano.VTalk.activity.file_explorer.view_holders;

import android.view.View;

import com.bumptech.glide.Glide;

import kz.prilano.VTalk.core.FileExplorerItem;

public class FilePicGalleryHolder extends FileBaseGalleryHolder {

    public FilePicGalleryHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(FileExplorerItem item) {
        super.bind(item);
        Glide.with(activity)
                .load(item.getFile().toString())
                .asBitmap()
                .into(imageView);
    }
}
