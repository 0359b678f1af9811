/*
 * Host interface for dialog show and dismiss, keyboard height and bottom height.
 */
package kz.prilano.VTalk.activity.chat.input_panel;

public interface FragmentDialogListener {
    void onFragmentDialogShow();
    void onFragmentDialogDismiss();
    int getKeyboardHeight();
    void onBottomShow(int height);
}
