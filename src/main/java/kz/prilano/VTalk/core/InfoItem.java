/*
 * Fixed pair of detail text and hint, tagged with TYPE_PHONE (1) or TYPE_EMAIL (2). The
 * constructor accepts any int, so other values are stored unchecked.
 */
package kz.prilano.VTalk.core;

public class InfoItem {

    public static final int TYPE_PHONE = 1;
    public static final int TYPE_EMAIL = 2;

    private int type;
    private String data;
    private String hint;

    public InfoItem(int type, String data, String hint) {
        this.type = type;
        this.data = data;
        this.hint = hint;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public String getHint() {
        return hint;
    }
}
