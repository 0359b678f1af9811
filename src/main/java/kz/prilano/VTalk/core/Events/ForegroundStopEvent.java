/*
 * Same shape as ForegroundStartEvent: one final int foreground id.
 */
package kz.prilano.VTalk.core.Events;

public class ForegroundStopEvent {
    public final int foregroundId;

    public ForegroundStopEvent(int _foregroundId) {
        foregroundId = _foregroundId;
    }
}
