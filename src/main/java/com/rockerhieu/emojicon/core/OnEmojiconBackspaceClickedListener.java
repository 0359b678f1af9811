package com.rockerhieu.emojicon.core;

import android.view.View;

/**
 * Listener, that is notified when the backspace key of the emojicons keyboard is clicked.
 */
public interface OnEmojiconBackspaceClickedListener {

    /**
     * Function, that is called when the backspace key is clicked.
     *
     * @param emojicon - the clicked backspace view
     */
    void onEmojiconBackspaceClicked(View emojicon);

}
