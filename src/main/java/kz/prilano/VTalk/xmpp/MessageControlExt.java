package kz.prilano.VTalk.xmpp;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

/**
 * Models `<ctrl xmlns='urn:xmpp:msg:ctrl' id='…' state='…'/>`, the read mark of one message: the
 * element of ControlExt (reply, modify and delete in urn:xmpp:msg:ctrl2) in the older namespace.
 */
public class MessageControlExt extends ControlExt {

    public static final String NAMESPACE = "urn:xmpp:msg:ctrl";

    public MessageControlExt(String id, String state) {
        super(id, state);
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    public static class Provider extends EmbeddedExtensionProvider {

        @Override
        protected ExtensionElement createReturnExtension(String currentElement, String currentNamespace,
                                                         Map attributeMap, List content) {
            // Reads back the same two attributes toXML writes; an absent one becomes null.
            return new MessageControlExt((String) attributeMap.get("id"), (String) attributeMap.get("state"));
        }
    }
}
