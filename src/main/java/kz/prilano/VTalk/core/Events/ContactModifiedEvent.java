/*
 * Carries a user string and an admin flag; both fields stay public and mutable after construction.
 */
package kz.prilano.VTalk.core.Events;

public class ContactModifiedEvent {
    public String user;
    public boolean isAdmin;

    public ContactModifiedEvent(String _user, boolean _isAdmin) {
        user = _user;
        isAdmin = _isAdmin;
    }
}
