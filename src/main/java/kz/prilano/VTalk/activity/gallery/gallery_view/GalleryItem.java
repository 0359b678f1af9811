package kz.prilano.VTalk.activity.gallery.gallery_view;

import kz.prilano.VTalk.core.RecyclerViewAdapter;

/**
 * One media file of the grid: its path, its MediaStore id and whether the user selected it.
 */
public class GalleryItem implements RecyclerViewAdapter.Indexed {

    private String path;
    private int id;
    private boolean selected;

    public GalleryItem(String path, int id) {
        this.path = path;
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int getIndexField() {
        return id;
    }
}
