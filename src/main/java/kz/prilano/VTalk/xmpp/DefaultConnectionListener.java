/*
 * Teaches Smack's global ProviderManager how to parse the receipt, delay, vCard, last-activity,
 * auth, group-response and control elements this client exchanges. Registration runs once when the
 * listener is built and again on every authentication, including resumed sessions. Each element
 * and namespace pair is looked up first and added only if absent, so repeated runs are no-ops and
 * any provider already present is kept. All other connection callbacks are deliberately empty.
 */
package kz.prilano.VTalk.xmpp;

import kz.prilano.VTalk.xmpp.iq.AuthExt;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.delay.provider.DelayInformationProvider;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;

public class DefaultConnectionListener implements ConnectionListener {

    /**
     * Registering in the constructor makes parsing available before the first authentication, not
     * only after it.
     */
    public DefaultConnectionListener() {
        addProviders();
    }

    @Override
    public void connected(XMPPConnection connection) {
    }

    /**
     * Re-running the registration on each authentication puts back any provider missing from the
     * global registry; because every add is guarded, already present entries stay untouched.
     */
    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        addProviders();
    }

    @Override
    public void connectionClosed() {
    }

    @Override
    public void connectionClosedOnError(Exception e) {
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionSuccessful() {
    }

    @Override
    public void reconnectionFailed(Exception e) {
    }

    /**
     * Every block follows the same get-then-add pattern keyed by element name plus namespace, so
     * the first provider registered for a pair wins and a later one is never substituted.
     */
    private void addProviders() {
        if (ProviderManager.getExtensionProvider("received", "urn:xmpp:receipts") == null) {
            ProviderManager.addExtensionProvider("received", "urn:xmpp:receipts",
                    new DeliveryReceipt.Provider());
        }
        // The namespace is read from a fresh DeliveryReceiptRequest instance instead of a literal,
        // so the lookup and the registration both use whatever the library reports.
        if (ProviderManager.getExtensionProvider("request", new DeliveryReceiptRequest().getNamespace()) == null) {
            ProviderManager.addExtensionProvider("request",
                    new DeliveryReceiptRequest().getNamespace(), new DeliveryReceiptRequest.Provider());
        }
        if (ProviderManager.getExtensionProvider("delay", "urn:xmpp:auth") == null) {
            ProviderManager.addExtensionProvider("delay", "urn:xmpp:auth",
                    new OfflineReceiveExt.Provider());
        }
        // The eleven group-response elements all share urn:xmpp:group:resp, and each gets its own
        // GroupExt.Provider built with its element name. GroupData.executeGroupExt switches on
        // that element name, so every name here must match one of its case labels or the packet
        // falls through with result 0.
        if (ProviderManager.getExtensionProvider("groupCreate", "urn:xmpp:group:resp") == null) {
            ProviderManager.addExtensionProvider("groupCreate", "urn:xmpp:group:resp",
                    new GroupExt.Provider("groupCreate"));
        }
        if (ProviderManager.getExtensionProvider("addUserToGroup", "urn:xmpp:group:resp") == null) {
            ProviderManager.addExtensionProvider("addUserToGroup", "urn:xmpp:group:resp",
                    new GroupExt.Provider("addUserToGroup"));
        }
        if (ProviderManager.getExtensionProvider("groupChat", "urn:xmpp:group:resp") == null) {
            ProviderManager.addExtensionProvider("groupChat", "urn:xmpp:group:resp",
                    new GroupExt.Provider("groupChat"));
        }
        if (ProviderManager.getExtensionProvider("groupDelete", "urn:xmpp:group:resp") == null) {
            ProviderManager.addExtensionProvider("groupDelete", "urn:xmpp:group:resp",
                    new GroupExt.Provider("groupDelete"));
        }
        if (ProviderManager.getExtensionProvider("getUsersFrGroup", "urn:xmpp:group:resp") == null) {
            ProviderManager.addExtensionProvider("getUsersFrGroup", "urn:xmpp:group:resp",
                    new GroupExt.Provider("getUsersFrGroup"));
        }
        if (ProviderManager.getExtensionProvider("delUserFrGroup", "urn:xmpp:group:resp") == null) {
            ProviderManager.addExtensionProvider("delUserFrGroup", "urn:xmpp:group:resp",
                    new GroupExt.Provider("delUserFrGroup"));
        }
        if (ProviderManager.getExtensionProvider("setGroupAdmin", "urn:xmpp:group:resp") == null) {
            ProviderManager.addExtensionProvider("setGroupAdmin", "urn:xmpp:group:resp",
                    new GroupExt.Provider("setGroupAdmin"));
        }
        if (ProviderManager.getExtensionProvider("unsetGroupAdmin", "urn:xmpp:group:resp") == null) {
            ProviderManager.addExtensionProvider("unsetGroupAdmin", "urn:xmpp:group:resp",
                    new GroupExt.Provider("unsetGroupAdmin"));
        }
        if (ProviderManager.getExtensionProvider("delSelfFrGroup", "urn:xmpp:group:resp") == null) {
            ProviderManager.addExtensionProvider("delSelfFrGroup", "urn:xmpp:group:resp",
                    new GroupExt.Provider("delSelfFrGroup"));
        }
        if (ProviderManager.getExtensionProvider("groupModify", "urn:xmpp:group:resp") == null) {
            ProviderManager.addExtensionProvider("groupModify", "urn:xmpp:group:resp",
                    new GroupExt.Provider("groupModify"));
        }
        if (ProviderManager.getExtensionProvider("groupGetAll", "urn:xmpp:group:resp") == null) {
            ProviderManager.addExtensionProvider("groupGetAll", "urn:xmpp:group:resp",
                    new GroupExt.Provider("groupGetAll"));
        }
        // Extension providers and IQ providers sit in separate registries, so the blocks below are
        // checked with getIQProvider rather than getExtensionProvider.
        if (ProviderManager.getExtensionProvider("x", "jabber:x:delay") == null) {
            ProviderManager.addExtensionProvider("x", "jabber:x:delay",
                    new DelayInformationProvider());
        }
        if (ProviderManager.getIQProvider("vCard", "vcard-temp") == null) {
            ProviderManager.addIQProvider("vCard", "vcard-temp", new VCardProvider());
        }
        // The same element name "query" is registered twice under different namespaces, which is
        // allowed because the key is the pair, not the name alone.
        if (ProviderManager.getIQProvider("query", "jabber:iq:last") == null) {
            ProviderManager.addIQProvider("query", "jabber:iq:last", new LastActivity.Provider());
        }
        if (ProviderManager.getIQProvider("query", "urn:xmpp:auth") == null) {
            ProviderManager.addIQProvider("query", "urn:xmpp:auth", new AuthExt.Provider());
        }
        // Two "ctrl" elements coexist and are told apart only by namespace: urn:xmpp:msg:ctrl goes
        // to MessageControlExt and urn:xmpp:msg:ctrl2 to ControlExt. ControlExt.NAMESPACE has to
        // stay equal to the literal used here.
        if (ProviderManager.getExtensionProvider("ctrl", "urn:xmpp:msg:ctrl") == null) {
            ProviderManager.addExtensionProvider("ctrl", "urn:xmpp:msg:ctrl",
                    new MessageControlExt.Provider());
        }
        if (ProviderManager.getExtensionProvider("ctrl", "urn:xmpp:msg:ctrl2") == null) {
            ProviderManager.addExtensionProvider("ctrl", "urn:xmpp:msg:ctrl2",
                    new ControlExt.Provider());
        }
    }
}
