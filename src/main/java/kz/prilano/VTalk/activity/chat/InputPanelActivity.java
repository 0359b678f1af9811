/*
 * Abstract chat activity base that measures the on-screen keyboard and pads the root view so
 * fragment dialogs of the input panel can take the keyboard's place. onCreate registers a global
 * layout listener on the content view. On every layout pass that listener recomputes the keyboard
 * height, stores new heights in currentState and updates the shown flag. onDestroy removes that
 * same listener. onFragmentDialogShow reads the flag and, when no keyboard is up, pads the bottom
 * by getKeyboardHeight; dismissing resets the padding to zero.
 */
package kz.prilano.VTalk.activity.chat;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import kz.prilano.VTalk.R;
import kz.prilano.VTalk.activity.chat.input_panel.FragmentDialogListener;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.utils.Utils;

public abstract class InputPanelActivity extends BaseActivity implements FragmentDialogListener {
    /**
     * Written by both the layout listener and getKeyboardHeight; each call to getKeyboardHeight
     * overwrites what the listener stored.
     */
    private int keyboardHeight;
    private boolean isKeyboardShow;
    private ViewTreeObserver.OnGlobalLayoutListener listener;

    @Override
    public void onFragmentDialogShow() {
        if (!isKeyboardShow) {
            Utils.setRootPadding(this, 0, 0, 0, getKeyboardHeight());
        }
    }

    @Override
    public void onFragmentDialogDismiss() {
        Utils.setRootPadding(this, 0, 0, 0, 0);
    }

    @Override
    public void onBottomShow(int height) {
    }

    @Override
    public int getKeyboardHeight() {
        // The height comes from the dialog list, not from the measured keyboard: the list height
        // is capped at the pixel value of 250 dp and then 32 dp is taken off. With a factor of 2,
        // a 600 px list gives 500 − 64 = 436.
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerViewDialog);
        keyboardHeight = recyclerView.getHeight();

        if (keyboardHeight > Utils.convertDpToPixels(250, this)) {
            keyboardHeight = Utils.convertDpToPixels(250, this);
        }

        keyboardHeight = keyboardHeight - Utils.convertDpToPixels(32, this);

        return keyboardHeight;
    }

    private void setListenerToRootView() {
        final Window mRootWindow = getWindow();
        final View activityRootView = mRootWindow.getDecorView().findViewById(android.R.id.content);
        listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                View view = mRootWindow.getDecorView();
                view.getWindowVisibleDisplayFrame(r);

                int navbar = Utils.getNavBarHeight(InputPanelActivity.this);

                int screenHeight = activityRootView.getRootView().getHeight();
                // The keyboard is what remains of the screen after the visible frame, the area
                // above it (r.top) and the navigation bar. For example 1920 − (1100 − 50) − 50 −
                // 96 = 724, which is above the 288 threshold for a 1920 screen.
                int keypadHeight = screenHeight - (r.bottom - r.top) - r.top - navbar;

                // the keyboard counts as shown once it covers more than 15% of the screen
                if (keypadHeight > screenHeight * 0.15 && keypadHeight != currentState.getKeyboardHeight()) {
                    keyboardHeight = keypadHeight;
                    currentState.setKeyboardHeight(keyboardHeight);
                }

                if (keypadHeight > screenHeight * 0.15) {
                    isKeyboardShow = true;
                } else {
                    isKeyboardShow = false;
                }
            }
        };

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setListenerToRootView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
    }
}
