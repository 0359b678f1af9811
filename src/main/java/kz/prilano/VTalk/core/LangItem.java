package kz.prilano.VTalk.core;

/**
 * One language choice: caption shown to the user, name is the language code ("ru", "en" ...).
 */
public class LangItem {
    private String caption;
    private boolean selected;
    private String name;

    public LangItem(String caption, boolean selected, String name) {
        this.caption = caption;
        this.selected = selected;
        this.name = name;
    }

    public String getCaption() {
        return caption;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
