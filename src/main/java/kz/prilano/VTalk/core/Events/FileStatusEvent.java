/*
 * Immutable status report for a chat id with an int status code and a user string; readDate is a
 * boxed Long, so unlike the primitive chat id it may hold null.
 */
package kz.prilano.VTalk.core.Events;

public class FileStatusEvent {
    public final long chatId;
    public final int status;
    public final Long readDate;
    public final String user;

    public FileStatusEvent(long _chatId, int _status, Long _readDate, String _user) {
        chatId = _chatId;
        status = _status;
        readDate = _readDate;
        user = _user;
    }
}
