/*
 * Immutable carrier of a user string, a long last-activity value and a boolean succ flag, all set
 * together by the constructor.
 */
package kz.prilano.VTalk.core.Events;

public class GroupUserStatusEvent {
    public final String user;
    public final long lastActivity;
    public final boolean succ;

    public GroupUserStatusEvent(String _user, long _lastActivity, boolean _succ) {
        user = _user;
        lastActivity = _lastActivity;
        succ = _succ;
    }
}
