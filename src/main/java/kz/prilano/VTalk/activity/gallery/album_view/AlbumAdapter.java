/*
 * Adapter for the album grid: each row inflates album_item and binds one AlbumItem, and clicks go
 * to the listener given at construction.
 */
package kz.prilano.VTalk.activity.gallery.album_view;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.core.RecyclerViewAdapter;

public class AlbumAdapter extends RecyclerViewAdapter<AlbumBaseHolder, AlbumItem> {

    private ArrayList<AlbumItem> items;

    public AlbumAdapter(OnAdapterClickListener<AlbumItem> onAdapterClickListener) {
        super(onAdapterClickListener);
        // The list reference is taken once. AlbumFragment adds albums through getItems(), and they
        // show here as long as getItems() returns this same list.
        items = getItems();
    }

    @Override
    public AlbumBaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.album_item, null);
        AlbumBaseHolder holder = new AlbumBaseHolder(view, onAdapterClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(AlbumBaseHolder albumBaseHolder, int position) {
        // A position past the end of the list leaves the holder unbound.
        if (items != null && items.size() > position) {
            albumBaseHolder.bind(items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
