/*
 * Applies the same hide and show rule to a NestedScrollView, working out dy from the new and old
 * vertical positions because this listener receives positions rather than deltas.
 */
package kz.prilano.VTalk.core;

import android.support.v4.widget.NestedScrollView;

public abstract class FabScrollViewListener implements NestedScrollView.OnScrollChangeListener {
    static final float MINIMUM = 25;
    int scrollDist = 0;
    boolean isVisible = true;

    @Override
    public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        int dy = scrollY - oldScrollY;
        // dy equals -oldScrollY only when scrollY is 0, so reaching the top always shows the
        // button and clears the distance. For example, old 120 and new 0 give dy -120. Otherwise
        // the distance builds up and the toggle fires on the event after 25 is passed.
        if (dy == -oldScrollY) {
            show();
            scrollDist = 0;
            isVisible = true;
        } else {
            if (isVisible && scrollDist > MINIMUM) {
                hide();
                scrollDist = 0;
                isVisible = false;
            } else if (!isVisible && scrollDist < -MINIMUM) {
                show();
                scrollDist = 0;
                isVisible = true;
            }

            if ((isVisible && dy > 0) || (!isVisible && dy < 0)) {
                scrollDist += dy;
            }
        }
    }

    public abstract void hide();

    public abstract void show();
}
