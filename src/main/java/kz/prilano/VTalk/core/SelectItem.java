package kz.prilano.VTalk.core;

/**
 * One choice of a single-choice list: caption, the int value it stands for, and a selection flag.
 */
public class SelectItem {
    private String caption;
    private boolean selected;
    private int value;

    public SelectItem(String caption, boolean selected, int value) {
        this.caption = caption;
        this.selected = selected;
        this.value = value;
    }

    public String getCaption() {
        return caption;
    }

    public int getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
