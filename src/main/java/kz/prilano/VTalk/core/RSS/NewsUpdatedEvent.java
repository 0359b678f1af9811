/*
 * Adds nothing to NewsAbstractEvent; only its distinct type sets it apart from NewsLoadedEvent.
 */
package kz.prilano.VTalk.core.RSS;

public class NewsUpdatedEvent extends NewsAbstractEvent {

}
