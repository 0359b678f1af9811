package kz.prilano.VTalk.xmpp.iq;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Reads the decompressed JSON answer to an AuthExt request: {"type":102} code sent,
 * {"type":104,"xmppLogin":…,"pass":…} credentials, {"type":106,"data":[DataBean…]} phone-book
 * matches, {"type":108} offline messages delivered, {"type":5,"requestType":…,"errorStr":…} error.
 * Fields absent from the answer stay 0 or null.
 */
public class ResponseParser {

    private int type;
    private int requestType;
    private String errorStr;
    private String xmppLogin;
    private String pass;
    private ArrayList<DataBean> data;

    /**
     * Throws JsonSyntaxException for text that is not JSON; null or empty text leaves type 0.
     */
    public void parse(String response) {
        ResponseParser parsed = new Gson().fromJson(response, ResponseParser.class);
        if (parsed == null)
            return;
        type = parsed.type;
        requestType = parsed.requestType;
        errorStr = parsed.errorStr;
        xmppLogin = parsed.xmppLogin;
        pass = parsed.pass;
        data = parsed.data;
    }

    public int getType() {
        return type;
    }

    public int getRequestType() {
        return requestType;
    }

    public String getErrorStr() {
        return errorStr;
    }

    public String getXmppLogin() {
        return xmppLogin;
    }

    public String getPass() {
        return pass;
    }

    public ArrayList<DataBean> getDataBeans() {
        return data;
    }
}
