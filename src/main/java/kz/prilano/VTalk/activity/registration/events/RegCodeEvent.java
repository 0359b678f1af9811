/*
 * Result event for the code-confirmation step, holding only the inherited result code.
 */
package kz.prilano.VTalk.activity.registration.events;

public class RegCodeEvent extends RegBaseEvent {

	public RegCodeEvent(int code)
	{
		super(code);
	}
}
