/*
 * Recycler view that, after each measure pass, divides its measured width by a target column width
 * and gives the result to a grid layout manager as its span count. The target starts at 200 and
 * can be changed with setColumnWidth, which takes effect at the next measure; any other layout
 * manager is left untouched.
 */
package kz.prilano.VTalk.core.CustomView;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class AutofitRecyclerView extends RecyclerView {

    private final int DEFAULT_COLUMN_WIDTH = 200;
    private int aColumnWidth = DEFAULT_COLUMN_WIDTH;

    public AutofitRecyclerView(Context context) {
        super(context);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        final int desiredColumnWidth = aColumnWidth;
        // Integer division floored at one: a width of 1080 px gives 5 columns, while 150 px gives
        // 0 and becomes 1.
        int columnCount = Math.max(1, getMeasuredWidth() / desiredColumnWidth);
        final LayoutManager layoutManager = getLayoutManager();

        if (layoutManager != null && layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(columnCount);
        }
    }

    public void setColumnWidth(final int pColumnWidth) {
        aColumnWidth = pColumnWidth;
    }
}
