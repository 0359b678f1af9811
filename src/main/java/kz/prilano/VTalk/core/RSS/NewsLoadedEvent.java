/*
 * Adds nothing to NewsAbstractEvent; only its distinct type sets it apart from NewsUpdatedEvent.
 */
package kz.prilano.VTalk.core.RSS;

public class NewsLoadedEvent extends NewsAbstractEvent {

}
