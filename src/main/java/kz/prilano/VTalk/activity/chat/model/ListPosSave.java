/*
 * Serializable pair of a chat id and a list offset; only offset is final.
 */
package kz.prilano.VTalk.activity.chat.model;

import java.io.Serializable;

public class ListPosSave implements Serializable {
    public long chatId;
    public final int offset;

    public ListPosSave(long chatId, int offset) {
        this.chatId = chatId;
        this.offset = offset;
    }
}
