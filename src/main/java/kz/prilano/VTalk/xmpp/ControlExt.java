/*
 * Models a message control element in the urn:xmpp:msg:ctrl2 namespace that carries a target id
 * and a state string, with the STATE_ constants as the expected states. toXML writes it as a
 * single self-closing element, and the nested Provider rebuilds it from the parsed attributes. The
 * two sides share the ID and STATE attribute names, so they round-trip only while those constants
 * match.
 */
package kz.prilano.VTalk.xmpp;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

public class ControlExt implements ExtensionElement {

    public static final String ELEMENT = "ctrl";
    public static final String NAMESPACE = "urn:xmpp:msg:ctrl2";
    public static final String STATE_MODIFY = "modify";
    public static final String STATE_DELETE = "delete";
    public static final String STATE_READ = "read";
    public static final String STATE_REPLY = "reply";
    /**
     * Attribute names used both when serialising in toXML and when reading in Provider; changing
     * one without the other breaks parsing of sent elements.
     */
    private static final String STATE = "state";
    private static final String ID = "id";
    private String id;
    private String state;

    public ControlExt(String id, String state) {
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
        sb.append("<").append(ELEMENT).append(" xmlns='").append(getNamespace());
        sb.append("' ").append(ID).append("='").append(id).append("'");
        sb.append(" ").append(STATE).append("='").append(state).append("'/>");
        return sb.toString();
    }

    public static class Provider extends EmbeddedExtensionProvider {

        @Override
        protected ExtensionElement createReturnExtension(String currentElement, String currentNamespace,
                                                         Map attributeMap, List content) {
            // Only the attributes are used and the child content is ignored; an attribute absent
            // from the element gives a null field.
            return new ControlExt((String)attributeMap.get(ID), (String)attributeMap.get(STATE));
        }
    }
}
