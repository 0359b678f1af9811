/*
 * Receives a ChatItem that an input panel wants sent.
 */
package kz.prilano.VTalk.activity.chat.input_panel;

import kz.prilano.VTalk.core.ChatItem;

public interface SendCallback {
    void send(ChatItem item);
}
