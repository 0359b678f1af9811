package kz.prilano.VTalk.call.model.event;

/**
 * The called user answered the ping, so the app is reachable; set once at construction.
 */
public class PongCallEvent {
    public final String user;

    public PongCallEvent(String user) {
        this.user = user;
    }
}
