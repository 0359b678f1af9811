/*
 * Immutable carrier of a single path string, set once in the constructor.
 */
package kz.prilano.VTalk.core.Events;

public class AvatarLoadEvent {
    public final String path;

    public AvatarLoadEvent(String _path) {
        path = _path;
    }
}
