/*
 * Shared mutable base holding a raw response body string and an int offset.
 */
package kz.prilano.VTalk.core.RSS;

public abstract class NewsAbstractEvent {
    public String responseBody;
    public int offset;
}
