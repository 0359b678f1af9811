/*
 * RecyclerView adapter that shows gallery items as thumbnails. It builds each row from
 * picture_item_bottom and gives every holder the adapter's click listener, so a tap reports the
 * bound GalleryItem.
 */
package kz.prilano.VTalk.activity.chat.input_panel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.gallery.gallery_view.GalleryItem;
import kz.prilano.VTalk.core.RecyclerViewAdapter;

public class PictureAdapter extends RecyclerViewAdapter<PictureBaseHolder, GalleryItem> {
    private final Context context;

    public PictureAdapter(OnAdapterClickListener<GalleryItem> onAdapterClickListener, Context context) {
        super(onAdapterClickListener);

        this.context = context;
    }

    @Override
    public PictureBaseHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.picture_item_bottom, viewGroup, false);
        return new PictureBaseHolder(view, onAdapterClickListener);
    }

    @Override
    public void onBindViewHolder(PictureBaseHolder holder, int position) {
        // Guards against a null list or a position past its end; in that case the holder keeps
        // whatever it showed before.
        if(items != null && items.size() > position) {
            holder.bind(items.get(position));
        }
    }
}
