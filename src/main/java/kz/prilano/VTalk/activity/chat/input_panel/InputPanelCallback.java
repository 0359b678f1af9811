/*
 * Declares two callbacks: closing reply mode and going to the replied message.
 */
package kz.prilano.VTalk.activity.chat.input_panel;

public interface InputPanelCallback {
    void closeReplyMode();
    void gotoReplyMessage();
}
