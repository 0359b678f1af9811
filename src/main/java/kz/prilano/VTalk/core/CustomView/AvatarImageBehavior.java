/*
 * Coordinator layout behaviour that moves and shrinks a circular avatar while the sibling with id
 * viewstub changes position. On the first change it records the avatar's start centre, top and
 * height and the sibling's start top, and reads the final size and position from dimension
 * resources. Each change then turns the sibling's offset below the toolbar into an expansion
 * factor and places and sizes the avatar linearly between those start and final values.
 */
package kz.prilano.VTalk.core.CustomView;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

import kz.prilano.VTalk.R;

public class AvatarImageBehavior extends CoordinatorLayout.Behavior<CircleImageView> {

    private static final String TAG = "behavior";
    private static final int EXTRA_FINAL_AVATAR_PADDING = 80;
    private static final float MIN_AVATAR_PERCENTAGE_SIZE = 0.3f;

    private float mAvatarMaxSize;
    private float mFinalLeftAvatarPadding;
    private float mStartPosition;

    private int mStartXPosition;
    private float mStartToolbarPosition;
    private int mStartYPosition;
    private int mFinalYPosition;

    private int mStartHeight;
    private int mFinalXPosition;
    private int finalHeight;
    private final Context mContext;

    public AvatarImageBehavior(Context context, AttributeSet attrs) {
        mContext = context;
        init();

        mFinalLeftAvatarPadding = context.getResources().getDimension(R.dimen.contact_space_left);

    }

    private void init() {
        bindDimensions();
    }

    private void bindDimensions() {
        mAvatarMaxSize = mContext.getResources().getDimension(R.dimen.contact_avatar);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, CircleImageView child, View dependency) {
        return dependency.getId() == R.id.viewstub;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, CircleImageView child, View dependency) {
        maybeInitProperties(child, dependency);

        parent.findViewById(R.id.toolbar).getY();
        int toolbarHeight = parent.findViewById(R.id.toolbar).getHeight();

        // maximum distance the view can move up before it is fully collapsed
        int startMaxPosition = (int) mStartToolbarPosition - toolbarHeight;
        float currentTargetPosition = dependency.getY() - toolbarHeight;
        // Fraction still expanded: with the sibling starting at 600 and a 100 px toolbar,
        // startMaxPosition is 500, so a sibling at 350 gives 250 / 500 = 0.5 and each
        // start-to-final distance below is half covered.
        float expandedPercentageFactor = currentTargetPosition / startMaxPosition;
        // Capped at 1 so the avatar never moves or grows past its start values when the sibling
        // sits below its start.
        if (expandedPercentageFactor > 1f) expandedPercentageFactor = 1f;
        float distanceYToSubtract = ((mStartYPosition - mFinalYPosition) * (1f - expandedPercentageFactor));
        // mStartXPosition is a centre; the added half width makes setX receive the left edge.
        float distanceXToSubtract = ((mStartXPosition - mFinalXPosition) * (1f - expandedPercentageFactor)) + (child.getWidth() / 2);
        float heightToSubtract = ((mStartHeight - finalHeight) * (1f - expandedPercentageFactor));

        child.setY(mStartYPosition - distanceYToSubtract);
        child.setX(mStartXPosition - distanceXToSubtract);

        int proportionalAvatarSize = (int) (mAvatarMaxSize * (expandedPercentageFactor));
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // Width and height are both derived from the start height, so the avatar stays square.
        lp.width = (int) (mStartHeight - heightToSubtract);
        lp.height = (int) (mStartHeight - heightToSubtract);
        child.setLayoutParams(lp);

        return true;
    }

    /**
     * Zero doubles as "not yet read", so each value is captured once; a value that is genuinely
     * zero is read again on every call.
     */
    private void maybeInitProperties(CircleImageView child, View dependency) {
        if (mStartYPosition == 0)
            mStartYPosition = (int) (child.getY());

        // Final top and final size both come from the same dimension resource.
        if (mFinalYPosition == 0)
            mFinalYPosition = (mContext.getResources().getDimensionPixelOffset(R.dimen.contact_final_width));

        if (mStartHeight == 0)
            mStartHeight = child.getMeasuredHeight();

        if (finalHeight == 0) {
            finalHeight = mContext.getResources().getDimensionPixelOffset(R.dimen.contact_final_width);
        }

        if (mStartXPosition == 0)
            mStartXPosition = (int) (child.getX() + (child.getWidth() / 2));

        // Final centre x is the action bar content inset plus twice the final size.
        if (mFinalXPosition == 0)
            mFinalXPosition = mContext.getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_content_inset_material) + (finalHeight * 2);

        if (mStartToolbarPosition == 0)
            mStartToolbarPosition = dependency.getY();
    }
}
