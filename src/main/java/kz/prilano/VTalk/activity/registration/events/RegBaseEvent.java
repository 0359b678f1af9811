/*
 * Carries a registration result code; the constants define 0 as success, 1 as not connected and 2
 * as server error.
 */
package kz.prilano.VTalk.activity.registration.events;

public class RegBaseEvent {
	public static final int CODE_OK = 0;
	public static final int CODE_NOT_CONNECTED = 1;
	public static final int CODE_SERVER_ERROR = 2;
	
	public final int code;
	
	public RegBaseEvent(int code)
	{
		this.code = code;
	}
}
