/*
 * Immutable progress report for a chat id: the current progress alongside its maximum, both plain
 * ints set once.
 */
package kz.prilano.VTalk.core.Events;

public class FileProgressEvent {
    public final long chatId;
    public final int max;
    public final int progress;

    public FileProgressEvent(long _chatId, int _max, int _progress) {
        chatId = _chatId;
        max = _max;
        progress = _progress;
    }
}
