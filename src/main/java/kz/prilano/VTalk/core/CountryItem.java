/*
 * Serializable country entry holding a caption, a phone code and two ISO codes. Filtering matches
 * on the caption, so that is the text a search compares against.
 */
package kz.prilano.VTalk.core;

import java.io.Serializable;

public class CountryItem implements RecyclerViewAdapter.FilterData, Serializable {
    String caption;
    String phoneCode;
    String shortIso;
    String longIso;

    public CountryItem(String caption, String phoneCode, String shortIso, String longIso) {
        this.caption = caption;
        this.phoneCode = phoneCode;
        this.shortIso = shortIso;
        this.longIso = longIso;
    }

    /**
     * Leaves shortIso and longIso null, so callers of those getters must handle null.
     */
    public CountryItem(String caption, String phoneCode) {
        this.caption = caption;
        this.phoneCode = phoneCode;
    }

    public String getCaption() {
        return caption;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public String getShortIso() {
        return shortIso;
    }

    public String getLongIso() {
        return longIso;
    }

    @Override
    public String getFilterData() {
        return getCaption();
    }
}
