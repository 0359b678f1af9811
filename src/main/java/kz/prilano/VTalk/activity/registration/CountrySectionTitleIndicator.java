/*
 * Supplies the fast-scroller bubble text for the country list: the first character of the section
 * item's caption, so "Kazakhstan" shows "K". The caption must be non-empty, or `charAt(0)` throws.
 */
package kz.prilano.VTalk.activity.registration;

import android.content.Context;
import android.util.AttributeSet;

import kz.prilano.VTalk.core.CountryItem;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

public class CountrySectionTitleIndicator extends SectionTitleIndicator<CountryItem> {


    public CountrySectionTitleIndicator(Context context) {
        super(context);
    }

    public CountrySectionTitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountrySectionTitleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSection(CountryItem countryItem) {
        setTitleText(countryItem.getCaption().charAt(0)+"");
    }
}
