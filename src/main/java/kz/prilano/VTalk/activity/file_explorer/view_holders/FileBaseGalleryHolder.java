/*
 * Binds a file tile in the gallery layout: an icon chosen from the item's MIME type and the file
 * name under it. FilePicGalleryHolder builds on this to show the picture itself.
 */
package kz.prilano.VTalk.activity.file_explorer.view_holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.FileExplorerItem;

public class FileBaseGalleryHolder extends FileBaseHolder {

    private TextView fileName;
    protected ImageView imageView;

    public FileBaseGalleryHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.imageView);
        fileName = (TextView) itemView.findViewById(R.id.fileName);
    }

    @Override
    public void bind(FileExplorerItem item) {
        super.bind(item);
        // A null or unmatched MIME type falls back to the document icon; only a type containing
        // "audio" or the Android package-archive type gets its own icon.
        if (item.getMime() != null) {
            if (item.getMime().contains("audio"))
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.audio));
            else if (item.getMime().contains("vnd.android.package-archive"))
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.apk));
            else
                imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.document));
        }
        else
            imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.document));
        // file is set by super.bind, so that call must stay first.
        fileName.setText(file.getName());
    }
}
