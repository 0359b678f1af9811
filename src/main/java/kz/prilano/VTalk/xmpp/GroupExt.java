package kz.prilano.VTalk.xmpp;

import java.io.IOException;
import java.util.ArrayList;

import kz.prilano.VTalk.core.GroupUserItem;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One group operation, named by the element: groupChat, groupCreate, addUserToGroup, groupDelete,
 * getUsersFrGroup, delUserFrGroup, setGroupAdmin, unsetGroupAdmin, delSelfFrGroup, groupModify or
 * groupGetAll. Requests go out in urn:xmpp:group, replies and notices come back in
 * urn:xmpp:group:resp with the same element name:
 * `<groupCreate xmlns='urn:xmpp:group' broadcast='true'><xmppLogin>…</xmppLogin><vCard xmlns='vcard-temp'>…</vCard>
 * <users><user admin='true' broadcast='false'>login</user></users></groupCreate>`.
 * Flags are written only when true; logins carry no domain. A reply may also carry error='true'.
 */
public class GroupExt implements ExtensionElement {

    public static final String NAMESPACE = "urn:xmpp:group";
    public static final String NAMESPACE_RESP = "urn:xmpp:group:resp";
    private static final String XMPP_LOGIN = "xmppLogin";
    private static final String USERS = "users";
    private static final String USER = "user";
    private static final String ADMIN = "admin";
    private static final String BROADCAST = "broadcast";
    private static final String ERROR = "error";
    private final String elementName;
    private String namespace = NAMESPACE;
    private boolean broadcast;
    private boolean error;
    private String vCard;
    private String xmppLogin;
    private ArrayList<GroupUserItem> users;

    public GroupExt(String elementName) {
        this(elementName, false);
    }

    public GroupExt(String elementName, boolean broadcast) {
        this.elementName = elementName;
        this.broadcast = broadcast;
    }

    /**
     * Takes a whole `<vCard xmlns='vcard-temp'>` element, which is written out unchanged.
     */
    public void setvCard(String vCard) {
        this.vCard = vCard;
    }

    public void setXmppLogin(String xmppLogin) {
        this.xmppLogin = xmppLogin;
    }

    public String getXmppLogin() {
        return xmppLogin;
    }

    public void setUsers(ArrayList<GroupUserItem> users) {
        this.users = users;
    }

    /**
     * Never null on a parsed reply: a reply without users gives an empty list.
     */
    public ArrayList<GroupUserItem> getUsers() {
        return users;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optBooleanAttribute(BROADCAST, broadcast);
        xml.optBooleanAttribute(ERROR, error);
        xml.rightAngleBracket();
        xml.optElement(XMPP_LOGIN, xmppLogin);
        xml.optAppend(vCard);
        if (users != null) {
            xml.openElement(USERS);
            for (GroupUserItem user : users) {
                xml.halfOpenElement(USER);
                xml.optBooleanAttribute(ADMIN, user.isAdmin());
                xml.optBooleanAttribute(BROADCAST, user.isBroadcast());
                xml.rightAngleBracket();
                xml.escape(user.getUser());
                xml.closeElement(USER);
            }
            xml.closeElement(USERS);
        }
        xml.closeElement(this);
        return xml;
    }

    /**
     * Parses one reply element; it is registered once per element name.
     */
    public static class Provider extends ExtensionElementProvider<GroupExt> {

        private final String elementName;

        public Provider(String elementName) {
            this.elementName = elementName;
        }

        @Override
        public GroupExt parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException {
            GroupExt groupExt = new GroupExt(elementName, "true".equals(parser.getAttributeValue("", BROADCAST)));
            groupExt.namespace = NAMESPACE_RESP;
            groupExt.error = "true".equals(parser.getAttributeValue("", ERROR));
            groupExt.users = new ArrayList<>();
            // Other children, such as a vCard, are skipped.
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (XMPP_LOGIN.equals(parser.getName())) {
                        groupExt.xmppLogin = parser.nextText();
                    } else if (USER.equals(parser.getName())) {
                        boolean admin = "true".equals(parser.getAttributeValue("", ADMIN));
                        boolean broadcast = "true".equals(parser.getAttributeValue("", BROADCAST));
                        groupExt.users.add(new GroupUserItem(parser.nextText(), admin, broadcast));
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    return groupExt;
                }
            }
        }
    }
}
