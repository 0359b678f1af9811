/*
 * onDraw takes a bitmap from getBitmap, builds a scale-and-translate matrix for a clamped
 * BitmapShader, and paints one anti-aliased circle with it. ImageView's own drawing and scale type
 * are not used. renderedDrawable and renderedBitmap keep the rendering of a non-bitmap drawable
 * between draws.
 */
package kz.prilano.VTalk.core.CustomView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar: the image is scaled to cover the largest circle that fits the view (like
 * centerCrop) and drawn inside that circle only.
 */
public class CircleImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private Drawable renderedDrawable;
    private Bitmap renderedBitmap;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        Bitmap bitmap = getBitmap(width, height);
        // When there is no image, or the padding leaves no room, nothing is drawn.
        if (bitmap == null || width <= 0 || height <= 0)
            return;

        float radius = Math.min(width, height) / 2f;
        float centerX = getPaddingLeft() + width / 2f;
        float centerY = getPaddingTop() + height / 2f;
        // Scaling by the bitmap's shorter side makes it cover the diameter. For example, radius 50
        // and a 200x100 bitmap give scale 1, so the bitmap stays 200 wide and 50 px of it fall
        // outside the circle on each side.
        float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
        shaderMatrix.setScale(scale, scale);
        // The translation is applied after the scale, so it works in view pixels and puts the
        // centre of the scaled bitmap on the circle's centre.
        shaderMatrix.postTranslate(centerX - bitmap.getWidth() * scale / 2f, centerY - bitmap.getHeight() * scale / 2f);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        paint.setShader(shader);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    /**
     * The drawable as a bitmap. Drawables that are not bitmaps are rendered once per drawable;
     * those without an intrinsic size take the view's size.
     */
    private Bitmap getBitmap(int width, int height) {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return null;
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        // The same drawable as last time reuses the cached bitmap; a new drawable is rendered
        // again and replaces it.
        if (drawable != renderedDrawable) {
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
            // A drawable with no size of its own in a view that has no size yet has nothing to be
            // rendered into.
            if (w <= 0 || h <= 0)
                return null;
            renderedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(renderedBitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            renderedDrawable = drawable;
        }
        return renderedBitmap;
    }
}
