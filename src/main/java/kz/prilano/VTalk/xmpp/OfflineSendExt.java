package kz.prilano.VTalk.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;

/**
 * Models `<offline xmlns='urn:xmpp:auth'/>`. It marks the copy of a message that is sent when the
 * peer's "vtalk" resource did not answer a ping: the server keeps that copy for the peer's next
 * offline request (IQ 107) and may push it.
 */
public class OfflineSendExt implements ExtensionElement {

    public static final String ELEMENT = "offline";
    public static final String NAMESPACE = "urn:xmpp:auth";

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
        return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
    }
}
