/*
 * Immutable carrier of one int foreground id, set in the constructor.
 */
package kz.prilano.VTalk.core.Events;

public class ForegroundStartEvent {
    public final int foregroundId;

    public ForegroundStartEvent(int _foregroundId) {
        foregroundId = _foregroundId;
    }
}
