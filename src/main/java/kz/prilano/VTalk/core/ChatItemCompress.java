/*
 * ChatItem variant that adds a mutable compress flag.
 */
package kz.prilano.VTalk.core;

public class ChatItemCompress extends ChatItem {

    private boolean compress;

    public ChatItemCompress(long id, int contactFromId, int contactToId, String messageText, long messageDate, int messageType, int messageStatus, long messageSize, String packetId, boolean lock, long messageReadDate, String groupUserName, int groupUserId, boolean compress, Long replyId, String aspectRatio) {
        // The compress argument sets only this class's flag; the parent's complete flag is passed
        // as true in every case.
        super(id, contactFromId, contactToId, messageText, messageDate, messageType, messageStatus, messageSize, packetId, lock, messageReadDate, groupUserName, groupUserId, true, replyId, aspectRatio);
        this.compress = compress;
    }

    public boolean isCompress() {
        return compress;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }
}
