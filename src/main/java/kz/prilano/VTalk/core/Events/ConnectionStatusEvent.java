/*
 * Holds one final boolean flag, set once by the constructor and never changed.
 */
package kz.prilano.VTalk.core.Events;

// соединение установлено/потеряно
public class ConnectionStatusEvent {
    public final boolean isConnected;

    public ConnectionStatusEvent(boolean _isConnected) {
        isConnected = _isConnected;
    }
}
