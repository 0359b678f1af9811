package kz.prilano.VTalk.xmpp;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

/**
 * Models `<ctrl xmlns='urn:xmpp:msg:ctrl' id='…' state='…'/>`, the read mark of one message. It has
 * the shape of ControlExt, which carries reply, modify and delete in urn:xmpp:msg:ctrl2.
 */
public class MessageControlExt implements ExtensionElement {

    public static final String ELEMENT = "ctrl";
    public static final String NAMESPACE = "urn:xmpp:msg:ctrl";
    private static final String STATE = "state";
    private static final String ID = "id";
    private String id;
    private String state;

    public MessageControlExt(String id, String state) {
        this.id = id;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public String getState() {
        return state;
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
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT).append(" xmlns='").append(NAMESPACE);
        sb.append("' ").append(ID).append("='").append(id).append("'");
        sb.append(" ").append(STATE).append("='").append(state).append("'/>");
        return sb.toString();
    }

    public static class Provider extends EmbeddedExtensionProvider {

        @Override
        protected ExtensionElement createReturnExtension(String currentElement, String currentNamespace,
                                                         Map attributeMap, List content) {
            // Reads back the same two attributes toXML writes; an absent one becomes null.
            return new MessageControlExt((String) attributeMap.get(ID), (String) attributeMap.get(STATE));
        }
    }
}
