/*
 * Holds one message found by search: the sender and receiver ids, raw text, timestamp, type and
 * group user id, all fixed at construction. Only the formatted text is mutable, and when it is set
 * the chat row shows it in place of the raw text.
 */
package kz.prilano.VTalk.activity.main.search;

import android.text.Spanned;

public class SearchChatItem {
    private final int id;
    private final int contactFromId;
    private final int contactToId;
    private final String messageText;
    private final long messageDate;
    private final int messageType;
    private final int groupUserId;
    /**
     * Null until setText is called; the view holder then falls back to messageText.
     */
    private Spanned text;

    public SearchChatItem(int id, int contactFromId, int contactToId, String messageText, long messageDate, int messageType, int groupUserId) {
        this.id = id;
        this.contactFromId = contactFromId;
        this.contactToId = contactToId;
        this.messageText = messageText;
        this.messageDate = messageDate;
        this.messageType = messageType;
        this.groupUserId = groupUserId;
    }

    public int getId() {
        return id;
    }

    public int getContactFromId() {
        return contactFromId;
    }

    public int getContactToId() {
        return contactToId;
    }

    public String getMessageText() {
        return messageText;
    }

    public long getMessageDate() {
        return messageDate;
    }

    public int getMessageType() {
        return messageType;
    }

    public int getGroupUserId() {
        return groupUserId;
    }

    public Spanned getText() {
        return text;
    }

    public void setText(Spanned text) {
        this.text = text;
    }
}
