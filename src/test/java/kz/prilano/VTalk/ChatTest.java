package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.api.database.DataHelper;
import kz.prilano.VTalk.api.database.DataHelperKt;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.VTalk.service.XMPPService;
import stubs.server.Accounts;
import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static final String A = "100701", B = "100702", B_JID = B + "@chat.example";
    private XMPPTCPConnection peer;
    private final List<Message> peerInbox = new CopyOnWriteArrayList<>();
    private ContactManager contacts;
    private DataHelper db;
    private ActivityController<ChatActivity> chat;

    @Before
    public void setUp() throws Exception {
        TestHost.registerUser(A, "+77010000701");
        Accounts.Account b = Servers.ACCOUNTS.add(B, "secret-" + B, "+77010000702");
        contacts = ContactManagerKt.getContactManagerOf(RuntimeEnvironment.getApplication());
        db = DataHelperKt.getDataHelper(RuntimeEnvironment.getApplication());
        if (!contacts.isContactExists(A + "@chat.example")) contacts.createConnectionUser(A + "@chat.example");
        if (!contacts.isContactExists(B_JID)) contacts.addContact(B_JID, "Bob");
        XMPPService.login(RuntimeEnvironment.getApplication());
        TestHost.waitFor("A's session", () -> Servers.xmpp().isOnline(A));

        peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("xmpp.messenger.example").setServiceName("xmpp.messenger.example")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        peer.addAsyncStanzaListener(stanza -> peerInbox.add((Message) stanza), StanzaTypeFilter.MESSAGE);
        peer.connect();
        peer.login(b.login(), b.password(), "vtalk");
    }

    @After
    public void tearDown() {
        if (chat != null) chat.pause().stop().destroy();
        peer.disconnect();
    }

    private ChatActivity openChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("user", B_JID);
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        return chat.get();
    }

    private Message peerGot(String what, java.util.function.Predicate<Message> test) throws Exception {
        Message[] found = new Message[1];
        TestHost.waitFor(what, () -> {
            for (Message m : peerInbox) if (test.test(m)) found[0] = m;
            return found[0] != null;
        });
        return found[0];
    }

    private ChatItem stored(String packetId) throws Exception {
        TestHost.waitFor("message " + packetId + " stored", () -> db.getMessage(packetId) != null);
        return db.getMessage(packetId);
    }

    @Test
    public void twoAccountsExchangeAMessageBothWays() throws Exception {
        ChatActivity activity = openChat();
        EditText input = activity.findViewById(R.id.input);
        input.setText("hello Bob");
        activity.findViewById(R.id.send).performClick();

        Message sent = peerGot("A's message at B", m -> "hello Bob".equals(m.getBody()));
        assertEquals(A + "@chat.example", sent.getFrom().replaceAll("/.*", ""));

        Message reply = new Message(A + "@chat.example", Message.Type.chat);
        reply.setBody("hi Alice");
        peer.sendStanza(reply);

        assertEquals("hi Alice", stored(reply.getStanzaId()).getMessageText());
    }
}
