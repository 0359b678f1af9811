package kz.prilano.VTalk.core.Animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * Second half of a flip. When the first half (the visible view turned edge-on) ends, the two
 * views swap visibility and the other one turns back in. mode true goes from image1 to image2,
 * false from image2 to image1.
 */
public class DisplayNextView implements Animation.AnimationListener {
    private final boolean mode;
    private final ImageView image1;
    private final ImageView image2;

    public DisplayNextView(boolean mode, ImageView image1, ImageView image2) {
        this.mode = mode;
        this.image1 = image1;
        this.image2 = image2;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        image1.post(this::swapViews);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    private void swapViews() {
        ImageView hide = mode ? image1 : image2;
        ImageView show = mode ? image2 : image1;
        hide.clearAnimation();
        hide.setVisibility(View.GONE);
        show.setVisibility(View.VISIBLE);

        Flip3dAnimation rotation = new Flip3dAnimation(mode ? -90 : 90, 0, hide.getWidth() / 2.0f, hide.getHeight() / 2.0f);
        rotation.setDuration(100);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new DecelerateInterpolator());
        show.startAnimation(rotation);
    }
}
