/*
 * Implements all three ViewPager page-change callbacks with empty bodies, so a subclass overrides
 * only the events it needs.
 */
package kz.prilano.VTalk.core;

import android.support.v4.view.ViewPager;

public class DefaultOnPageChangeListener implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
