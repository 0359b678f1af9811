/*
 * Carries a raw response body in one public mutable field, with no constructor.
 */
package kz.prilano.VTalk.core.RSS;

public class RssListLoadedEvent {
    public String responseBody;
}
