/*
 * Chat message model that holds a stored row, a reply link, a media aspect ratio and transient UI
 * state such as selection, audio position and playing flag. Instances come from a Cursor row, from
 * the full constructor, or from two short constructors for unsaved messages, which leave id and
 * the other fields at defaults. The id also serves as the adapter index, and AudioPlayer writes
 * the audio fields during playback.
 */
package kz.prilano.VTalk.core;

import android.database.Cursor;
import android.support.annotation.Nullable;

import java.io.Serializable;

public class ChatItem implements Serializable, RecyclerViewAdapter.Indexed {
    private long id;
    private int contactFromId;
    private int contactToId;
    private String messageText;
    private long messageDate;
    private int messageType;
    private int messageStatus;
    private long messageSize;
    private String packetId;
    private boolean lock;
    private long messageReadDate;
    private String groupUserName;
    private int groupUserId;
    private boolean selected;
    private boolean complete;
    /**
     * Null when the message is not a reply; the quoted message itself is attached separately
     * through setReplyChatItem.
     */
    private Long replyId;
    private ChatItem replyChatItem;
    private String aspectRatio;
    /**
     * Parsed from aspectRatio; both stay 0 when it is null or not of the form w:h.
     */
    private int aspectWidth = 0, aspectHeight = 0;
    /**
     * Transient playback state written by AudioPlayer: the position in ms is refreshed while
     * playing and reset to 0 on stop.
     */
    private boolean audioPlaying;
    private int audioPos;
    private int audioMax;

    public ChatItem(long id, int contactFromId, int contactToId, String messageText, long messageDate, int messageType, int messageStatus, long messageSize, String packetId, boolean lock, long messageReadDate, String groupUserName, int groupUserId, boolean complete, @Nullable Long replyId, String aspectRatio) {
        this.id = id;
        this.contactFromId = contactFromId;
        this.contactToId = contactToId;
        this.messageText = messageText;
        this.messageDate = messageDate;
        this.messageType = messageType;
        this.messageStatus = messageStatus;
        this.messageSize = messageSize;
        this.packetId = packetId;
        this.lock = lock;
        this.messageReadDate = messageReadDate;
        this.groupUserName = groupUserName;
        this.groupUserId = groupUserId;
        this.complete = complete;
        this.replyId = replyId;
        this.aspectRatio = aspectRatio;
        // For example, "16:9" gives width 16 and height 9. Integer.decode also accepts forms such
        // as 0x10 and throws NumberFormatException on non-numeric parts, which aborts
        // construction.
        if (aspectRatio != null && aspectRatio.split(":").length == 2) {
            aspectWidth = Integer.decode(aspectRatio.split(":")[0]);
            aspectHeight = Integer.decode(aspectRatio.split(":")[1]);
        }
    }

    public ChatItem(Cursor cur) {
        // Columns are read by fixed position, so the query must return them in this order: 0 id, 1
        // from, 2 to, 3 text, 4 date, 5 type, 6 status, 7 size, 8 packet id, 11 lock, 12 read
        // date, 13 group user name, 14 group user id, 15 complete, 16 reply id, 17 aspect ratio;
        // columns 9 and 10 are skipped. Lock is true for any nonzero value, but complete only for
        // exactly 1, and a null reply column stays a null Long rather than 0.
        this(cur.getLong(0),
                cur.getInt(1),
                cur.getInt(2),
                cur.getString(3),
                cur.getLong(4),
                cur.getInt(5),
                cur.getInt(6),
                cur.getLong(7),
                cur.getString(8),
                cur.getInt(11) != 0,
                cur.getLong(12),
                cur.getString(13),
                cur.getInt(14),
                cur.getInt(15) == 1,
                cur.isNull(16) ? null : cur.getLong(16),
                cur.getString(17));
    }

    /**
     * Builds an unsaved message: id stays 0 until setId, and the aspect size stays 0.
     */
    public ChatItem(int contactFromId, String messageText, int messageType, long messageSize) {
        this.contactFromId = contactFromId;
        this.messageText = messageText;
        this.messageType = messageType;
        this.messageSize = messageSize;
    }

    public ChatItem(String messageText, int messageType) {
        this.messageText = messageText;
        this.messageType = messageType;
    }

    public long getId() {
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

    public int getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public long getMessageSize() {
        return messageSize;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPacketId() {
        return packetId;
    }

    /**
     * A message counts as received when it is addressed to the given user; the sender is not
     * checked.
     */
    public boolean isReceived(int connectionUserId) {
        return connectionUserId == contactToId;
    }

    public boolean isLock() {
        return lock;
    }

    public long getMessageReadDate() {
        return messageReadDate;
    }

    public void setMessageReadDate(long messageReadDate) {
        this.messageReadDate = messageReadDate;
    }


    public String getGroupUserName() {
        return groupUserName;
    }

    public void setGroupUserName(String groupUserName) {
        this.groupUserName = groupUserName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getGroupUserId() {
        return groupUserId;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    @Override
    public int getIndexField() {
        // Narrowing cast: ids beyond the int range wrap to other values.
        return (int) id;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public Long getReplyId() {
        return replyId;
    }

    public void setReplyId(Long replyId) {
        this.replyId = replyId;
    }

    public ChatItem getReplyChatItem() {
        return replyChatItem;
    }

    public void setReplyChatItem(ChatItem replyChatItem) {
        this.replyChatItem = replyChatItem;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public int getAspectWidth() {
        return aspectWidth;
    }

    public int getAspectHeight() {
        return aspectHeight;
    }

    public boolean isAudioPlaying() {
        return audioPlaying;
    }

    public void setAudioPlaying(boolean audioPlaying) {
        this.audioPlaying = audioPlaying;
    }

    public int getAudioPos() {
        return audioPos;
    }

    public void setAudioPos(int audioPos) {
        this.audioPos = audioPos;
    }


    public int getAudioMax() {
        return audioMax;
    }

    public void setAudioMax(int audioMax) {
        this.audioMax = audioMax;
    }
}
