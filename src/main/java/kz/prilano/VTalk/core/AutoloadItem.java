/*
 * Selectable list option: a caption and an int flag fixed at construction, plus a selected state
 * that is its only mutable field.
 */
package kz.prilano.VTalk.core;

public class AutoloadItem {

    private String caption;
    private boolean selected;
    private int flag;

    public AutoloadItem(String caption, boolean selected, int flag) {
        super();
        this.caption = caption;
        this.selected = selected;
        this.flag = flag;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getFlag() {
        return flag;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
