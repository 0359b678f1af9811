package kz.prilano.VTalk.activity.gallery.gallery_view;

import kz.prilano.VTalk.core.RecyclerViewAdapter;

/**
 * One media file of the single-pick grid: its path and its MediaStore id, no selection state.
 */
public class GallerySimpleItem implements RecyclerViewAdapter.Indexed {

    private String path;
    private int id;

    public GallerySimpleItem(String path, int id) {
        this.path = path;
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int getIndexField() {
        return id;
    }
}
