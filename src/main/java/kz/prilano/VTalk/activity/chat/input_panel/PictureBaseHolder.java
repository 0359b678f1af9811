/*
 * Row holder for picture thumbnails: bind stores the item, loads its file into the image view, and
 * shows a play badge when the file's MIME type contains video.
 */
package kz.prilano.VTalk.activity.chat.input_panel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.gallery.gallery_view.GalleryItem;
import kz.prilano.VTalk.core.RecyclerViewAdapter;
import kz.prilano.VTalk.utils.Utils;

class PictureBaseHolder extends RecyclerView.ViewHolder {
    protected Context context;
    protected ImageView imageView;
    protected ImageView play;

    protected GalleryItem item;

    public PictureBaseHolder(View itemView, final RecyclerViewAdapter.OnAdapterClickListener<GalleryItem> onAdapterClickListener) {
        super(itemView);

        imageView = (ImageView) itemView.findViewById(R.id.imageView);
        play = (ImageView) itemView.findViewById(R.id.play);

        context = itemView.getContext();

        // Reports the field's current value, so a tap passes the last bound item, or null before
        // the first bind.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdapterClickListener.onClick(item);
            }
        });
    }

    protected void bind(GalleryItem item) {
        this.item = item;

        if(context != null) {
            try {
                Glide.with(imageView.getContext()).load("file://" + item.getPath()).asBitmap()
                        .override(Utils.convertDpToPixels(300, context),
                                Utils.convertDpToPixels(300, context))
                        .placeholder(R.drawable.empty_picture).error(R.drawable.empty_picture)
                        .into(imageView);

                String mimeType = FileUtils.getMimeType(new File(item.getPath()));

                // Set both ways because holders are reused; a null MIME type counts as not video.
                if (mimeType != null && mimeType.contains("video")) {
                    play.setVisibility(View.VISIBLE);
                } else {
                    play.setVisibility(View.GONE);
                }

            } catch (Exception ex) {
                // Exceptions are only printed, so a failure before the visibility step leaves the
                // play badge as the previous row set it.
                ex.printStackTrace();
            }
        }
    }
}
