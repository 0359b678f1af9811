/*
 * Linear layout that paints its own speech-bubble background: a rounded rectangle in the bubble
 * colour plus an optional triangular tail on the top left or top right. updateDrawParams rebuilds
 * the tail points, the body rectangle and the padding whenever the size or any setter changes
 * them, so children stay inside the body and clear of the tail. onDraw fills both shapes from the
 * stored geometry with one paint.
 */
package kz.prilano.VTalk.core.CustomView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import kz.prilano.VTalk.R;

public class BubbleLayout extends LinearLayout {

    public static final int TRIANGLE_LEFT = 0;
    public static final int TRIANGLE_RIGHT = 1;

    private Paint paint;
    private Path path;
    private RectF rect;
    private Point pointA, pointB, pointC;
    private int width, height;

    private int trianglePosition = TRIANGLE_LEFT;
    private int cornerSize = 15;
    private int triangleSize = 40;
    private boolean triangleVisible = true;
    private int bubbleColor = Color.GRAY;

    public BubbleLayout(Context context) {
        super(context);
        init();
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index, so 0 to 4 follow the BubbleLayout styleable order: tail
        // size, tail side, tail visibility, colour, corner size.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BubbleLayout);

        triangleSize = attributes.getDimensionPixelSize(0, triangleSize);
        trianglePosition = attributes.getInt(1, trianglePosition);
        triangleVisible = attributes.getBoolean(2, triangleVisible);
        bubbleColor = attributes.getColor(3, bubbleColor);
        cornerSize = attributes.getDimensionPixelSize(4, cornerSize);

        attributes.recycle();

        init();
    }

    private void init() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bubbleColor);
        path = new Path();
        // A view group skips onDraw unless told otherwise; the bubble is drawn with no background too.
        setWillNotDraw(false);
        updateDrawParams();
    }

    /**
     * updating parameters after changes in geometry
     */
    private void updateDrawParams() {
        // Only the two side constants are handled; until onSizeChanged stores a size, width and
        // height are 0 and the body rectangle is degenerate.
        switch (trianglePosition) {
            case TRIANGLE_LEFT:
                // Left tail with triangleSize 40: the top edge runs from (0,0) to (80,0) with the
                // apex at (40,40), and the body starts at x = 40, so the tail's left half sticks
                // out past it.
                pointA = new Point(0, 0);
                pointB = new Point(triangleSize * 2, 0);
                pointC = new Point(triangleSize, triangleSize);
                rect = new RectF(triangleSize, 0, width, height);
                // Padding is recomputed on every geometry update, replacing padding set elsewhere;
                // the tail side gets corner size plus tail size.
                setPadding(cornerSize + triangleSize, cornerSize, cornerSize, cornerSize);
                break;
            case TRIANGLE_RIGHT:
                // The right tail mirrors the left one against the stored width.
                pointA = new Point(width - triangleSize * 2, 0);
                pointB = new Point(width, 0);
                pointC = new Point(width - triangleSize, triangleSize);
                rect = new RectF(0, 0, width - triangleSize, height);
                setPadding(cornerSize, cornerSize, cornerSize + triangleSize, cornerSize);
                break;
        }
        refreshDrawableState();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        updateDrawParams();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The body is drawn first and the tail over it in the same colour, so their overlap does
        // not show.
        canvas.drawRoundRect(rect, cornerSize, cornerSize, paint);
        if (triangleVisible) {
            path.reset();
            path.moveTo(pointA.x, pointA.y);
            path.lineTo(pointB.x, pointB.y);
            path.lineTo(pointC.x, pointC.y);
            canvas.drawPath(path, paint);
        }
    }

    public void setTrianglePosition(int trianglePosition) {
        this.trianglePosition = trianglePosition;
        updateDrawParams();
    }

    public void setTriangleSize(int triangleSize) {
        this.triangleSize = triangleSize;
        updateDrawParams();
    }

    /**
     * Padding still reserves room for the tail when it is hidden, since visibility is checked only
     * in onDraw.
     */
    public void setTriangleVisible(boolean triangleVisible) {
        this.triangleVisible = triangleVisible;
        updateDrawParams();
    }

    public void setCornerSize(int cornerSize) {
        this.cornerSize = cornerSize;
        updateDrawParams();
    }

    public void setBubbleColor(@ColorInt int bubbleColor) {
        this.bubbleColor = bubbleColor;
        paint.setColor(bubbleColor);
        updateDrawParams();
    }
}
