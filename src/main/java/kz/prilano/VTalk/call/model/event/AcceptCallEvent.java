/*
 * Immutable event that holds one user string, set once at construction.
 */
package kz.prilano.VTalk.call.model.event;

public class AcceptCallEvent {
    public final String user;

    public AcceptCallEvent(String user) {
        this.user = user;
    }
}
