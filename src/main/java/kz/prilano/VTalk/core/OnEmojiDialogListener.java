/*
 * Callback pair notified when an emoji dialog is shown or dismissed.
 */
package kz.prilano.VTalk.core;

public interface OnEmojiDialogListener {
    void onEmojiDismiss();

    void onEmojiShow();
}
