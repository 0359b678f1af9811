package kz.prilano.VTalk.core.Events;

// соединение убито из-за подключения с другого места
public class ConnectionConflictEvent {

}
