package kz.prilano.VTalk.xmpp.iq;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kz.prilano.VTalk.Constants;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The registration / phone-book IQ `<query xmlns='urn:xmpp:auth'>…</query>`. Its text is a JSON
 * request: {"type":101,"tel":…} asks for an SMS code, {"type":103,"tel":…,"secret":…} exchanges
 * the code for credentials, {"type":105,"data":[numbers]} asks which numbers are users, and
 * {"type":107} asks for the stored offline messages. Utils.compressIq packs that text before
 * sending. A received IQ keeps its text and attributes as they came, so getChildElementXML() gives
 * Utils.decompressIq the element unchanged; the JSON it yields is read by ResponseParser.
 */
public class AuthExt extends IQ implements Constants {

    private final Map<String, String> attributes = new LinkedHashMap<>();
    private String data;

    public AuthExt() {
        super(AUTH_ELEMENT, AUTH_NAMESPACE);
    }

    public void setExtTel(String tel) {
        JsonObject request = request(IQ_TEL_REQ);
        request.addProperty("tel", tel);
        data = request.toString();
    }

    public void setExtSecret(String tel, String secret) {
        JsonObject request = request(IQ_TEL_SECRET_REQ);
        request.addProperty("tel", tel);
        request.addProperty(SECRET, secret);
        data = request.toString();
    }

    public void setExtPhoneBook(ArrayList<String> numbers) {
        JsonObject request = request(IQ_TEL_PHONE_BOOK_REQ);
        JsonArray array = new JsonArray();
        for (String number : numbers) {
            array.add(number);
        }
        request.add("data", array);
        data = request.toString();
    }

    public void setExtOffline() {
        data = request(IQ_OFFLINE_REQ).toString();
    }

    private JsonObject request(int type) {
        JsonObject request = new JsonObject();
        request.addProperty("type", type);
        return request;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            xml.attribute(attribute.getKey(), attribute.getValue());
        }
        if (data == null) {
            xml.setEmptyElement();
        } else {
            xml.rightAngleBracket();
            xml.escape(data);
        }
        return xml;
    }

    public static class Provider extends IQProvider<AuthExt> {

        @Override
        public AuthExt parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException {
            AuthExt authExt = new AuthExt();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                authExt.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            // Leaves the parser on the closing tag, as Smack expects.
            authExt.data = parser.nextText();
            return authExt;
        }
    }
}
