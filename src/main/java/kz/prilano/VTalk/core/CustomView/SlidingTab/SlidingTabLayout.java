/*
 * Tab views are inflated into a SlidingTabStrip, which is the scroll view's only child. The
 * pager's events reach this class through InternalViewPagerListener. That listener moves the
 * strip's indicator, scrolls the row and updates the selected and dimmed tabs, and only then
 * forwards each event to the listener set with setOnPageChangeListener. setCustomTabView and
 * setDistributeEvenly are read only while the tabs are built, so they must be called before
 * setViewPager.
 */
package kz.prilano.VTalk.core.CustomView.SlidingTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Scrollable row of tabs for a ViewPager, with an indicator line under the selected tab that
 * follows the pager while it scrolls. Each tab is inflated from the custom tab layout and filled
 * by showCustomLayout. With setAlfa(true) the tabs that are not selected are dimmed.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Gives the indicator colour for a tab index. While the pager scrolls between two tabs, the
     * colours of both tabs are blended.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    /**
     * This is how far the selected tab is kept from the left edge, so part of the previous tab
     * stays in view.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final float UNSELECTED_ALPHA = 0.6f;

    protected final SlidingTabStrip mTabStrip;
    private final int mTitleOffset;
    private int mTabViewLayoutId;
    private boolean mDistributeEvenly;
    private boolean mAlfa = true;
    private ViewPager mViewPager;
    /**
     * This listener receives every pager event after the tabs have been updated; it may be null.
     */
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to at least the view's width, so evenly distributed
        // tabs can fill the row.
        setFillViewport(true);
        // At density 2 this is 48 px.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
        mTabStrip = new SlidingTabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // The strip reads the colorizer each time it draws, so invalidating it applies the new
        // colours at once.
        mTabStrip.colorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setAlfa(boolean alfa) {
        mAlfa = alfa;
        // Applied at once to the tabs already built; while no pager is set, position 0 counts as
        // selected.
        updateSelection(mViewPager != null ? mViewPager.getCurrentItem() : 0);
    }

    /**
     * Listener for the pager's events; the layout reports them after it has updated the tabs.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public void setCustomTabView(int layoutResId) {
        mTabViewLayoutId = layoutResId;
    }

    /**
     * Builds one tab per page of the pager's adapter; call again after the pages change.
     */
    public void setViewPager(ViewPager viewPager) {
        // The old tabs are removed first, so calling this again does not add duplicates, and
        // passing null leaves the row empty.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            // The pager keeps a single listener set this way, so any earlier one is replaced.
            // Other code should listen through setOnPageChangeListener.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    /**
     * Fills a freshly inflated tab view for the page at position.
     */
    protected void showCustomLayout(View tabView, int position) {
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();
        // The index is looked up at click time, from the clicked view's place in the strip.
        OnClickListener tabClickListener = v -> mViewPager.setCurrentItem(mTabStrip.indexOfChild(v));
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
            showCustomLayout(tabView, i);
            // Width 0 with weight 1 gives every tab an equal share of the strip. This relies on
            // the layout params being LinearLayout params, which they are because the tab was
            // inflated with the strip as its parent.
            if (mDistributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }
            tabView.setOnClickListener(tabClickListener);
            mTabStrip.addView(tabView);
        }
        // The indicator and the selection are set to the pager's current page at once, without
        // waiting for a pager event.
        mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
        updateSelection(mViewPager.getCurrentItem());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scroll positions from before attaching may be lost, so the selected tab is brought into
        // view again.
        if (mViewPager != null)
            scrollToTab(mViewPager.getCurrentItem(), 0);
    }

    protected void scrollToTab(int tabIndex, int positionOffset) {
        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // Only the first tab at rest is left flush with the edge. For example, with an offset
            // of 48 px, a tab whose left is 300 scrolls the row to 252.
            if (tabIndex > 0 || positionOffset > 0)
                targetScrollX -= mTitleOffset;
            scrollTo(targetScrollX, 0);
        }
    }

    private void updateSelection(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View tab = mTabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(mAlfa && i != position ? UNSELECTED_ALPHA : 1f);
        }
    }

    /**
     * mScrollState remembers the last scroll state, so onPageSelected can tell a jump from a drag
     * or settle.
     */
    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The position may have no tab, for example before the tabs are built, and then the
            // event is dropped, including its forwarding.
            View selectedTab = mTabStrip.getChildAt(position);
            if (selectedTab == null)
                return;
            mTabStrip.onViewPagerPageChanged(position, positionOffset);
            // The page offset is turned into pixels of the current tab. For example, halfway past
            // a 200 px tab adds 100.
            scrollToTab(position, (int) (positionOffset * selectedTab.getWidth()));
            if (mViewPagerPageChangeListener != null)
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mViewPagerPageChangeListener != null)
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageSelected(int position) {
            // Only when no scroll is under way is the indicator moved here; during a drag or
            // settle, the onPageScrolled calls move it.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            updateSelection(position);
            if (mViewPagerPageChangeListener != null)
                mViewPagerPageChangeListener.onPageSelected(position);
        }
    }

    /**
     * The row of tab views; draws the indicator under the selected tab, sliding and blending its
     * colour towards the next tab by the scroll offset.
     */
    static class SlidingTabStrip extends LinearLayout {
        private static final int INDICATOR_THICKNESS_DIPS = 3;
        private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

        private final Paint paint = new Paint();
        private final int indicatorThickness;
        /**
         * Until setCustomTabColorizer is called, every tab uses the same default colour.
         */
        private TabColorizer colorizer = position -> DEFAULT_INDICATOR_COLOR;
        private int selectedPosition;
        private float selectionOffset;

        SlidingTabStrip(Context context) {
            super(context);
            // LinearLayout normally skips onDraw; the indicator needs it to run.
            setWillNotDraw(false);
            indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selectedTab = getChildAt(selectedPosition);
            if (selectedTab == null)
                return;
            int left = selectedTab.getLeft();
            int right = selectedTab.getRight();
            int color = colorizer.getIndicatorColor(selectedPosition);
            View nextTab = getChildAt(selectedPosition + 1);
            // For example, take tab 1 at 200..400, tab 2 at 400..500 and an offset of 0.25. Then
            // left = 0.25*400 + 0.75*200 = 250 and right = 0.25*500 + 0.75*400 = 425, and the
            // colour is a quarter of the way to tab 2's colour.
            if (selectionOffset > 0f && nextTab != null) {
                color = ColorUtils.blendARGB(color, colorizer.getIndicatorColor(selectedPosition + 1), selectionOffset);
                left = (int) (selectionOffset * nextTab.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTab.getRight() + (1f - selectionOffset) * right);
            }
            paint.setColor(color);
            canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), paint);
        }
    }
}
