// Stand-in for android-floating-action-button (net.i2p.android.ext.floatingactionbutton): only the members this app calls.
package net.i2p.android.ext.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical column of the buttons declared inside it, with an added "+" button at the bottom that shows and hides them.
 */
public class FloatingActionsMenu extends LinearLayout {
    private FloatingActionButton addButton;
    private boolean expanded;
    private OnFloatingActionsMenuUpdateListener listener;

    public interface OnFloatingActionsMenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The menu's own styled attributes, such as the add button's colours, size and plus icon
     * colour, labels and expand direction, are never read here, unlike the library, which reads
     * them; this stub always stacks the declared buttons above a plain add button.
     */
    public FloatingActionsMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addButton = new FloatingActionButton(getContext());
        addButton.setImageResource(android.R.drawable.ic_input_add);
        addButton.setOnClickListener(v -> setExpanded(!expanded, false));
        addView(addButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        showButtons(true);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void collapse() {
        setExpanded(false, false);
    }

    public void collapseImmediately() {
        setExpanded(false, true);
    }

    public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener listener) {
        this.listener = listener;
    }

    private void setExpanded(boolean expanded, boolean immediately) {
        if (this.expanded == expanded) {
            return;
        }
        this.expanded = expanded;
        showButtons(immediately);
        if (listener != null) {
            if (expanded) {
                listener.onMenuExpanded();
            } else {
                listener.onMenuCollapsed();
            }
        }
    }

    /**
     * Fades the declared buttons in or out; immediately skips the fade.
     */
    private void showButtons(boolean immediately) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child == addButton) {
                continue;
            }
            child.animate().cancel();
            if (immediately) {
                child.setAlpha(expanded ? 1f : 0f);
                child.setVisibility(expanded ? VISIBLE : GONE);
            } else if (expanded) {
                child.setVisibility(VISIBLE);
                child.animate().alpha(1f);
            } else {
                child.animate().alpha(0f).withEndAction(() -> child.setVisibility(GONE));
            }
        }
        if (immediately) {
            addButton.setRotation(expanded ? 45f : 0f);
        } else {
            addButton.animate().rotation(expanded ? 45f : 0f);
        }
    }
}
