package kz.prilano.VTalk.core.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Plays an animated GIF file, scaled like centerCrop. It starts paused on the first frame;
 * play and pause continue from where the animation stopped.
 */
public class GifView extends View {
    private Movie movie;
    private boolean playing;
    private int position;
    private long startTime;

    public GifView(Context context) {
        super(context);
        init();
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Movie does not draw on a hardware canvas
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Decodes the file; onReady runs once the first frame can be drawn (not at all if the file
     * is no readable GIF).
     */
    public void setGifFile(String path, Runnable onReady) {
        movie = Movie.decodeFile(path);
        position = 0;
        invalidate();
        if (movie != null)
            onReady.run();
    }

    public void play() {
        playing = true;
        startTime = SystemClock.uptimeMillis() - position;
        invalidate();
    }

    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null || movie.width() == 0 || movie.height() == 0)
            return;
        if (playing) {
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            position = (int) ((SystemClock.uptimeMillis() - startTime) % duration);
        }
        movie.setTime(position);

        float scale = Math.max(getWidth() / (float) movie.width(), getHeight() / (float) movie.height());
        canvas.save();
        canvas.translate((getWidth() - movie.width() * scale) / 2f, (getHeight() - movie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();

        if (playing)
            postInvalidateOnAnimation();
    }
}
