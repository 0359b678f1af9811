/*
 * Binds GallerySimpleItem entries to cells inflated from gallery_item_simple, handing every holder
 * the click listener given to the constructor so taps reach the owning activity.
 */
package kz.prilano.VTalk.activity.gallery.gallery_view;

import android.view.View;
import android.view.ViewGroup;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.RecyclerViewAdapter;

public class GallerySingleAdapter extends RecyclerViewAdapter<GallerySingleBaseHolder, GallerySimpleItem> {
    public GallerySingleAdapter(RecyclerViewAdapter.OnAdapterClickListener<GallerySimpleItem> listener) {
        super(listener);
    }

    @Override
    public GallerySingleBaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.gallery_item_simple, null);
        GallerySingleBaseHolder result = new GallerySingleBaseHolder(view, onAdapterClickListener);
        return result;
    }

    @Override
    public void onBindViewHolder(GallerySingleBaseHolder holder, int position) {
        // A position past the list's end, or a missing list, leaves the holder showing its
        // previous content.
        if (items != null && items.size() > position) holder.bind(items.get(position));
    }
}
