/*
 * Immutable carrier of a single user string, set once in the constructor.
 */
package kz.prilano.VTalk.core.Events;

public class UserRefreshedEvent {
    public final String user;

    public UserRefreshedEvent(String _user) {
        user = _user;
    }
}
