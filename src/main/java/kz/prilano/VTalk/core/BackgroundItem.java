package kz.prilano.VTalk.core;

/**
 * A chat wallpaper choice. type: 1 drawable, 2 colour, 3 file, 5 asset. data is the drawable name,
 * the "#rrggbb" colour, the file path or the asset path; preview is a drawable name for the tile.
 */
public class BackgroundItem {
    private int type;
    private String data;
    private String preview;

    public BackgroundItem(int type, String data) {
        this(type, data, null);
    }

    public BackgroundItem(int type, String data, String preview) {
        this.type = type;
        this.data = data;
        this.preview = preview;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public String getPreview() {
        return preview;
    }
}
