/*
 * Hides a floating button after more than 25 pixels of downward scroll and shows it after more
 * than 25 pixels of upward scroll. The subclass's hide or show runs once per change.
 */
package kz.prilano.VTalk.core;

import android.support.v7.widget.RecyclerView;

public abstract class FabScrollListener extends RecyclerView.OnScrollListener {
    static final float MINIMUM = 25;
    int scrollDist = 0;
    boolean isVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // The check runs before this event's dy is added, so the toggle fires on the event after
        // the threshold is passed. While visible, dy values of 10, 10, 10 bring scrollDist to 30,
        // and hide runs on the next scroll event. Scrolling opposite to the pending direction is
        // ignored rather than subtracted.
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

    public abstract void hide();

    public abstract void show();
}
