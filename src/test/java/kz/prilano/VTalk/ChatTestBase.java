/*
 * Shared fixture and helpers for the chat tests. setUp logs A in through the app's service and
 * only then opens B's Smack session. The helpers drive A's screens, read A's database and collect
 * what B receives. act needs an open chat screen, because it reads that activity's action mode.
 * Because delivery is asynchronous, tests go through stored or peerGot after a send instead of
 * reading at once.
 */
package kz.prilano.VTalk;

import android.content.Intent;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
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

/**
 * User A is the app, with B's chat; user B is a plain Smack connection. One test per class: each class runs
 * in its own JVM, and the app's singletons keep the first test's application.
 */
public abstract class ChatTestBase {

    protected static final String A = "100701", B = "100702", B_JID = B + "@chat.example";
    protected XMPPTCPConnection peer;
    /**
     * Filled from Smack's async listener thread while tests scan it, hence the copy-on-write list.
     */
    protected final List<Message> peerInbox = new CopyOnWriteArrayList<>();
    protected ContactManager contacts;
    protected DataHelper db;
    /**
     * Set only by openChat, and tearDown uses it to wind the chat screen down.
     */
    protected ActivityController<ChatActivity> chat;

    @Before
    public void setUp() throws Exception {
        TestHost.registerUser(A, "+77010000701");
        Accounts.Account b = Servers.ACCOUNTS.add(B, "secret-" + B, "+77010000702");
        contacts = ContactManagerKt.getContactManagerOf(RuntimeEnvironment.getApplication());
        db = DataHelperKt.getDataHelper(RuntimeEnvironment.getApplication());
        // Adding B only when missing keeps a single contact row.
        if (!contacts.isContactExists(B_JID)) contacts.addContact(B_JID, "Bob");
        XMPPService.login(RuntimeEnvironment.getApplication());
        TestHost.waitFor("A's session", () -> Servers.xmpp().isOnline(A));

        peer = connect(b, peerInbox);
    }

    /** A plain Smack session of the account, its messages collected in the inbox. */
    protected static XMPPTCPConnection connect(Accounts.Account account, List<Message> inbox) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("xmpp.messenger.example").setServiceName("xmpp.messenger.example")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        // The listener is registered before connect, so no message arriving right after login is
        // lost. The cast holds because the filter passes only messages.
        connection.addAsyncStanzaListener(stanza -> inbox.add((Message) stanza), StanzaTypeFilter.MESSAGE);
        connection.connect();
        connection.login(account.login(), account.password(), "vtalk");
        return connection;
    }

    @After
    public void tearDown() {
        // Each of these may be null when a test never opened a chat or failed early.
        if (chat != null) chat.pause().stop().destroy();
        if (peer != null) peer.disconnect();
    }

    protected ChatActivity openChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("user", B_JID);
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        return chat.get();
    }

    protected Message peerGot(String what, java.util.function.Predicate<Message> test) throws Exception {
        // A one-element array lets the lambda record the match. Each pass scans the whole inbox,
        // so the last matching message wins.
        Message[] found = new Message[1];
        TestHost.waitFor(what, () -> {
            for (Message m : peerInbox) if (test.test(m)) found[0] = m;
            return found[0] != null;
        });
        return found[0];
    }

    protected ChatItem stored(String packetId) throws Exception {
        TestHost.waitFor("message " + packetId + " stored", () -> db.getMessage(packetId) != null);
        return db.getMessage(packetId);
    }

    /** Long-presses the row showing the text, as the user does to start the action mode, then taps the action. */
    protected void act(ChatActivity activity, String text, int action) throws Exception {
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recyclerView);
        TestHost.waitFor("the row " + text, () -> rowOf(list, text) != null);
        rowOf(list, text).performLongClick();
        // Reads two private fields reflectively: first the activity's actionMode holder, then that
        // holder's own actionMode, which is the support ActionMode whose menu runs the action.
        Object mode = field(field(activity, "actionMode"), "actionMode");
        ((android.support.v7.view.ActionMode) mode).getMenu().performIdentifierAction(action, 0);
        // Idling the main looper runs the work the action posts, before the test checks its
        // effects.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The list's row that shows the text, after laying the list out. */
    protected static android.view.View rowOf(android.view.ViewGroup list, String text) {
        // Zero specs are unspecified, and the fixed 480 by 2000 layout makes the RecyclerView
        // create the rows to search.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
            // findViewsWithText matches by containment and ignores case, so a search for answer
            // also finds answer, edited. The contentEquals check keeps only the exact text.
            list.getChildAt(i).findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
            for (android.view.View v : found)
                if (text.contentEquals(((android.widget.TextView) v).getText())) return list.getChildAt(i);
        }
        return null;
    }

    static Object field(Object owner, String name) throws Exception {
        // Walks from the runtime class up through its superclasses and returns the first declared
        // field with that name. The loop has no other exit, so callers must name a field that
        // exists.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass())
            for (java.lang.reflect.Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f.get(owner);
                }
    }

    /**
     * Sends a chat message from B to A's bare address. The body may be null when only the
     * extension matters, and the returned message gives callers its stanza id.
     */
    protected Message fromPeer(String body, org.jivesoftware.smack.packet.ExtensionElement ext) throws Exception {
        Message m = new Message(A + "@chat.example", Message.Type.chat);
        m.setBody(body);
        if (ext != null) m.addExtension(ext);
        peer.sendStanza(m);
        return m;
    }
}
