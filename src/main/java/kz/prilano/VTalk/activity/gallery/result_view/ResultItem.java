package kz.prilano.VTalk.activity.gallery.result_view;

/**
 * One chosen attachment. The type is the chat message type it is sent as: 3 picture, 5 video,
 * 2 other file.
 */
public class ResultItem {

    private int type;
    private String path;

    public ResultItem(int type, String path) {
        this.type = type;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
