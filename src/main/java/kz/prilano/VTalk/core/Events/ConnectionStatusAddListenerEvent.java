package kz.prilano.VTalk.core.Events;

// добавить слушателя
public class ConnectionStatusAddListenerEvent {

}
