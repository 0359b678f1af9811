/*
 * Holds one news entry as a serializable value object: caption, text, a display date string, link
 * and image URIs, a numeric date and a new flag. Instances are filled through the constructors,
 * and later the id, the new flag and some text fields are changed through setters.
 */
package kz.prilano.VTalk.core;

import android.net.Uri;

import java.io.Serializable;

public class NewsItem implements Serializable {

    private int id;
    private String caption;
    private String date;
    private Uri link;
    private String text;
    private Uri image;
    private boolean isNew;
    private long longDate;

    /**
     * In this short form, link, date and image stay null and longDate stays 0.
     */
    public NewsItem(String caption, String text) {
        this.caption = caption;
        this.text = text;
    }

    /**
     * id and isNew are not set here; they default to 0 and false until setId and setNew are
     * called.
     */
    public NewsItem(String caption, Uri link, String text, String date, Uri image, long longDate) {
        this.caption = caption;
        this.link = link;
        this.text = text;
        this.date = date;
        this.image = image;
        this.longDate = longDate;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getCaption() {
        return caption;
    }

    public Uri getLink() {
        return link;
    }

    public String getText() {
        return text;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public Uri getImage() {
        return image;
    }

    public long getLongDate() {
        return longDate;
    }

    public void setLongDate(long longDate) {
        this.longDate = longDate;
    }
}
