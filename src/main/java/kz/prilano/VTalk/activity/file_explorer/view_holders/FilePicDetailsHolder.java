/*
 * Shows a picture in the details row: the base bind sets the text and a fallback icon, then Glide
 * loads the image file as a bitmap into the same view.
 */
package kz.prilano.VTalk.activity.file_explorer.view_holders;

import android.view.View;

import com.bumptech.glide.Glide;

import kz.prilano.VTalk.core.FileExplorerItem;

public class FilePicDetailsHolder extends FileBaseDetailsHolder {

    public FilePicDetailsHolder(View itemView) {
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
