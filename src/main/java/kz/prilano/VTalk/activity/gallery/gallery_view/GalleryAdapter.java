/*
 * Adapts the gallery's GalleryItem list to a grid, creating a GalleryBaseHolder over gallery_item
 * for each cell and binding the item at each position.
 */
package kz.prilano.VTalk.activity.gallery.gallery_view;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.RecyclerViewAdapter;

/**
 * Gallery adapter backed by an ArrayList<GalleryItem>
 */
public class GalleryAdapter extends RecyclerViewAdapter<GalleryBaseHolder, GalleryItem> {
    public GalleryAdapter(ArrayList<GalleryItem> items) {
        // Keeps the caller's list itself, not a copy, so the activity's additions and selection
        // changes appear on the next notify.
        this.items = items;
    }

    @Override
    public GalleryBaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.gallery_item, null);
        GalleryBaseHolder result = new GalleryBaseHolder(view);
        return result;
    }

    @Override
    public void onBindViewHolder(GalleryBaseHolder holder, int position) {
        if (items != null && items.size() > position) holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
