package kz.prilano.VTalk.core.Events;

// убрать слушателя
public class ConnectionStatusRemoveListenerEvent {

}
