package kz.prilano.VTalk.xmpp.iq;

/**
 * One match of the phone-book reply (type 106): the number as it was sent and the login, without
 * domain, of the account that uses it. Filled by Gson from {"searchData":…,"xmppLogin":…}.
 */
public class DataBean {

    private String searchData;
    private String xmppLogin;

    public String getSearchData() {
        return searchData;
    }

    public String getXmppLogin() {
        return xmppLogin;
    }
}
