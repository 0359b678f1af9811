/*
 * Counts the media files in one folder: path is the folder, cover is the first file name found
 * there, and count starts at 1 for that file and rises by one for each later file.
 */
package kz.prilano.VTalk.activity.gallery.album_view;

public class AlbumItem {

    private String path;
    private String cover;
    private int count;

    public AlbumItem(String path, String cover) {
        this.path = path;
        this.cover = cover;
        count = 1;
    }

    public String getPath() {
        return path;
    }

    public String getCover() {
        return cover;
    }

    public void increaseCount() {
        ++count;
    }

    public int getCount() {
        return count;
    }
}
