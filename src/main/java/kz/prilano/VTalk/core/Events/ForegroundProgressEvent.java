/*
 * Immutable progress report keyed by an int foreground id rather than a chat id, carrying the
 * progress, its maximum and a user string, all set together.
 */
package kz.prilano.VTalk.core.Events;

public class ForegroundProgressEvent {
    public final int foregroundId;
    public final int max;
    public final int progress;
    public final String user;

    public ForegroundProgressEvent(int _foregroundId, int _max, int _progress, String _user) {
        foregroundId = _foregroundId;
        max = _max;
        progress = _progress;
        user = _user;
    }
}
