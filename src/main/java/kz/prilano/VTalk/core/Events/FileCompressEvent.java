/*
 * Immutable carrier pairing a chat id with a file path and a user string, all fixed at
 * construction.
 */
package kz.prilano.VTalk.core.Events;

public class FileCompressEvent {
    public final long chatId;
    public final String path;
    public final String user;

    public FileCompressEvent(long _chatId, String _path, String _user) {
        chatId = _chatId;
        path = _path;
        user = _user;
    }
}
