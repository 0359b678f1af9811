/*
 * Immutable carrier of a single user string, set once in the constructor.
 */
package kz.prilano.VTalk.core.Events;

public class GroupModifyEvent {
    public final String user;

    public GroupModifyEvent(String _user) {
        user = _user;
    }
}
