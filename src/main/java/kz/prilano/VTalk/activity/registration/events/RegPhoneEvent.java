/*
 * Result event for the phone-number step, holding only the inherited result code.
 */
package kz.prilano.VTalk.activity.registration.events;

public class RegPhoneEvent extends RegBaseEvent {

	public RegPhoneEvent(int code)
	{
		super(code);
	}
}
