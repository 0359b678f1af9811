/*
 * Shows one file's 250 by 250 thumbnail, loaded by Glide from its path, and reports taps to the
 * adapter's listener with the item last bound.
 */
package kz.prilano.VTalk.activity.gallery.gallery_view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.RecyclerViewAdapter;

public class GallerySingleBaseHolder extends RecyclerView.ViewHolder {
    protected ImageView imageView;
    protected Context context;
    protected GallerySingleActivity activity;
    protected GallerySimpleItem item;

    public GallerySingleBaseHolder(View itemView, final RecyclerViewAdapter.OnAdapterClickListener<GallerySimpleItem> listener) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.imageView);

        context = itemView.getContext();
        // The cast requires the cell's context to be a GallerySingleActivity; any other host
        // throws ClassCastException.
        activity = (GallerySingleActivity) context;

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the field at click time, so a recycled holder reports whatever item bind()
                // set most recently.
                listener.onClick(item);
            }
        });
    }

    protected void bind(GallerySimpleItem item) {
        this.item = item;
        Glide.with(activity).load("file://" + item.getPath()).asBitmap().override(250, 250)
                .placeholder(R.drawable.empty_picture).error(R.drawable.empty_picture).into(imageView);
    }
}
