/*
 * Callback that receives the current input text as a string.
 */
package kz.prilano.VTalk.activity.chat.model;

public interface OnInputChanged {
    void onInput(String s);
}
