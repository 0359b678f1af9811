package kz.prilano.VTalk.xmpp;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

/**
 * Models `<delay xmlns='urn:xmpp:auth' stamp='…'/>`, which the server puts on messages it kept for
 * us. The stamp is the original send time in milliseconds since the epoch.
 */
public class OfflineReceiveExt implements ExtensionElement {

    public static final String ELEMENT = "delay";
    public static final String NAMESPACE = "urn:xmpp:auth";
    private static final String STAMP = "stamp";
    private long stamp;

    public OfflineReceiveExt(long stamp) {
        this.stamp = stamp;
    }

    public long getStamp() {
        return stamp;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public CharSequence toXML() {
        return "<" + ELEMENT + " xmlns='" + NAMESPACE + "' " + STAMP + "='" + stamp + "'/>";
    }

    public static class Provider extends EmbeddedExtensionProvider {

        @Override
        protected ExtensionElement createReturnExtension(String currentElement, String currentNamespace,
                                                         Map attributeMap, List content) {
            // A stamp that is missing or not a number throws here, and Smack then drops the stanza.
            return new OfflineReceiveExt(Long.parseLong((String) attributeMap.get(STAMP)));
        }
    }
}
