/*
 * Tests group chats and broadcast lists. A runs as the app under Robolectric, while B and C are
 * Smack connections logged into the XMPP server from Servers and speak the group protocol through
 * GroupExt. Setup registers A, adds B and C as contacts when missing, logs A in, waits for its
 * session, then connects the peers. The peers' listeners put every incoming message into per-peer
 * inboxes. createGroup drives the creation screens, got waits for a matching inbox message, and
 * group extracts GroupExt. The tests cover fan-out and leaving, restoring a deleted broadcast
 * list, and refusal after leaving from the info screen.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;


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
import org.robolectric.shadows.ShadowDialog;

import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.activity.edit_group_profile.EditGroupProfileActivity;
import kz.prilano.VTalk.activity.group_contacts.GroupContactActivity;
import kz.prilano.VTalk.activity.group_contacts.GroupContactAdapter;
import kz.prilano.VTalk.activity.group_info.GroupInfoActivity;
import kz.prilano.VTalk.activity.group_info.GroupInfoAdapter;
import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.activity.main.broadcast.BroadcastFragment;
import kz.prilano.VTalk.api.database.DataHelper;
import kz.prilano.VTalk.api.database.DataHelperKt;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.GroupUserItem;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.VTalk.service.XMPPService;
import kz.prilano.VTalk.xmpp.GroupExt;
import stubs.server.Accounts;
import stubs.server.Servers;

/**
 * A is the app; B and C are plain Smack connections speaking the group protocol with the app's GroupExt.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Logins of the three users; a bare JID is a login plus DOMAIN.
     */
    private static final String A = "100801", B = "100802", C = "100803", DOMAIN = "@chat.example";
    /**
     * Smack's listener threads add to these while test threads iterate them, so copy-on-write
     * lists are used.
     */
    private final List<Message> bInbox = new CopyOnWriteArrayList<>(), cInbox = new CopyOnWriteArrayList<>();
    /**
     * Every connection made by peer is recorded here so tearDown can disconnect each one.
     */
    private final List<XMPPTCPConnection> peers = new ArrayList<>();
    private XMPPTCPConnection b, c;
    private ContactManager contacts;
    private DataHelper db;

    /**
     * The order matters: A must be online before the peers connect, so messages the peers send
     * reach a live session.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.registerUser(A, "+77010000801");
        contacts = ContactManagerKt.getContactManagerOf(RuntimeEnvironment.getApplication());
        db = DataHelperKt.getDataHelper(RuntimeEnvironment.getApplication());
        // Contacts are added only when missing, so an existing entry is never added twice.
        if (!contacts.isContactExists(B + DOMAIN)) contacts.addContact(B + DOMAIN, "Bob");
        if (!contacts.isContactExists(C + DOMAIN)) contacts.addContact(C + DOMAIN, "Cid");
        XMPPService.login(RuntimeEnvironment.getApplication());
        // Waits until the XMPP server reports A online.
        TestHost.waitFor("A's session", () -> Servers.xmpp().isOnline(A));
        // Servers.ACCOUNTS.add creates the account. The returned Account supplies the login and
        // password that peer uses.
        b = peer(Servers.ACCOUNTS.add(B, "secret-" + B, "+77010000802"), bInbox);
        c = peer(Servers.ACCOUNTS.add(C, "secret-" + C, "+77010000803"), cInbox);
    }

    @After
    public void tearDown() {
        // Peers are disconnected so the next test's connections start afresh.
        for (XMPPTCPConnection p : peers) p.disconnect();
    }

    private XMPPTCPConnection peer(Accounts.Account account, List<Message> inbox) throws Exception {
        // TLS is required by the configuration, and the service name matches the host.
        XMPPTCPConnection p = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("xmpp.messenger.example").setServiceName("xmpp.messenger.example")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        // The listener is attached before connect, so no early message is missed. The MESSAGE
        // filter makes the cast to Message hold.
        p.addAsyncStanzaListener(stanza -> inbox.add((Message) stanza), StanzaTypeFilter.MESSAGE);
        p.connect();
        // Each peer logs in with the resource "vtalk".
        p.login(account.login(), account.password(), "vtalk");
        peers.add(p);
        return p;
    }

    /**
     * Scans the whole inbox on each check and keeps the last match, so among several matches the
     * newest one is returned. found is a one-element array because the lambda cannot assign a
     * local variable.
     */
    private static Message got(String what, List<Message> inbox, Predicate<Message> test) throws Exception {
        Message[] found = new Message[1];
        TestHost.waitFor(what, () -> {
            for (Message m : inbox) if (test.test(m)) found[0] = m;
            return found[0] != null;
        });
        return found[0];
    }

    private static GroupExt group(Message m) {
        // Returns null when the message has no extension in that namespace or when it is not a
        // GroupExt, so callers test for null before reading it.
        return m.getExtension(GroupExt.NAMESPACE_RESP) instanceof GroupExt ? (GroupExt) m.getExtension(GroupExt.NAMESPACE_RESP) : null;
    }

    /**
     * Asserts that the next activity started from `from` is of the given class, then builds it
     * from that intent with a full lifecycle setup.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Types the text and presses send, as a user would.
     */
    private static void sendInChat(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.input)).setText(text);
        chat.findViewById(R.id.send).performClick();
    }

    /** The user names a new group, ticks members on the contact list and lands in the group's chat. */
    private ChatActivity createGroup(String name, boolean broadcast, String... members) throws Exception {
        // The extras select the editor's mode and whether a broadcast list is made instead of a
        // group.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditGroupProfileActivity.class)
                .putExtra("userDataMode", 2).putExtra("isBroadcast", broadcast);
        EditGroupProfileActivity edit = Robolectric.buildActivity(EditGroupProfileActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.userName)).setText(name);
        shadowOf(edit).clickMenuItem(R.id.ok);
        // Confirming the name creates the group. The editor finishes only after that, which is
        // what the wait checks.
        TestHost.waitFor("the group created", edit::isFinishing);

        GroupContactActivity pick = next(edit, GroupContactActivity.class);
        RecyclerView list = pick.findViewById(R.id.recyclerView);
        List<ContactItem> items = ((GroupContactAdapter) list.getAdapter()).getItems();
        // Waits until the picker holds at least as many contacts as members requested.
        TestHost.waitFor("contacts to pick", () -> items.size() >= members.length);
        // The raw numbers act as MeasureSpecs in UNSPECIFIED mode, then the layout gives a
        // 1000×4000 area. A row left without a holder would make the click below throw
        // NullPointerException.
        list.measure(1000, 4000);
        list.layout(0, 0, 1000, 4000);
        // Each row whose contact JID is among members is clicked once to select it.
        for (int i = 0; i < items.size(); i++)
            if (Arrays.asList(members).contains(items.get(i).getUser()))
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
        shadowOf(pick).clickMenuItem(R.id.ok);
        TestHost.waitFor("the members added", pick::isFinishing);
        // The picker then opens the new group's chat, which is returned.
        return next(pick, ChatActivity.class);
    }

    @Test
    public void aGroupMessageReachesEveryMemberUntilOneLeaves() throws Exception {
        ChatActivity chat = createGroup("Friends", false, B + DOMAIN, C + DOMAIN);
        // The bare sender of B's addUserToGroup notice is the group JID; the regex strips any
        // resource after the slash.
        String groupJid = got("B added", bInbox, m -> group(m) != null && "addUserToGroup".equals(group(m).getElementName()))
                .getFrom().replaceAll("/.*", "");
        // A must store the group as a contact of user type 3.
        assertEquals(3, contacts.getContactItem(groupJid).getUserType());

        sendInChat(chat, "hello all");
        // Each member must get the body from the group JID, with a GroupExt naming A as the
        // author.
        for (List<Message> inbox : Arrays.asList(bInbox, cInbox)) {
            Message m = got("the message fanned out", inbox, x -> "hello all".equals(x.getBody()));
            assertEquals(groupJid, m.getFrom().replaceAll("/.*", ""));
            assertEquals(A, group(m).getXmppLogin());
        }

        // B leaves by sending delSelfFrGroup to the group.
        Message leave = new Message(groupJid, Message.Type.chat);
        leave.addExtension(new GroupExt("delSelfFrGroup"));
        b.sendStanza(leave);
        // A's last chat item for the group must become a type 11 line that contains B's contact
        // name.
        TestHost.waitFor("B's leaving shown to A", () -> {
            ChatItem last = contacts.getUserLastChat(contacts.getUserId(groupJid));
            return last != null && last.getMessageType() == 11 && last.getMessageText().contains("Bob");
        });

        sendInChat(chat, "second");
        // After B leaves, the next message still reaches C.
        got("C gets the next message", cInbox, x -> "second".equals(x.getBody()));
        Message talk = new Message(groupJid, Message.Type.chat);
        talk.setBody("still here?");
        talk.addExtension(new GroupExt("groupChat"));
        b.sendStanza(talk);
        // B's own groupChat is answered with a body-less GroupExt marked as an error.
        Message error = got("B's message refused", bInbox, x -> group(x) != null && "groupChat".equals(group(x).getElementName()) && x.getBody() == null);
        assertTrue(group(error).isError());
        // Checked after the refusal has arrived: B never received "second", and C never received
        // B's text.
        for (Message m : bInbox) assertFalse("second".equals(m.getBody()));
        for (Message m : cInbox) assertFalse("still here?".equals(m.getBody()));
    }

    @Test
    public void aBroadcastListGoesOneToOneAndTheBroadcastsTabBringsItBack() throws Exception {
        // A broadcast list is created through the same screens with the broadcast flag set.
        ChatActivity chat = createGroup("News", true, B + DOMAIN, C + DOMAIN);
        sendInChat(chat, "to everyone");
        for (List<Message> inbox : Arrays.asList(bInbox, cInbox)) {
            Message m = got("the list message", inbox, x -> "to everyone".equals(x.getBody()));
            // List messages arrive one-to-one, from A's own bare JID and with no GroupExt.
            assertEquals(A + DOMAIN, m.getFrom().replaceAll("/.*", ""));
            assertNull(group(m));
        }

        // The list is deleted locally only, so the tab refresh below can show it coming back from
        // the server.
        ContactItem list = contacts.getBroadcastItems().get(0);
        contacts.delContact(list.getId());
        // The settab extra opens MainActivity on the broadcasts tab by its Tabs ordinal.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStart.launcherIntent().putExtra("settab", Tabs.broadcast.ordinal())).setup().get();
        BroadcastFragment tab = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof BroadcastFragment) tab = (BroadcastFragment) f;
        // tab stays null if no BroadcastFragment is attached, and this call would then throw.
        tab.onRefresh();
        TestHost.waitFor("the list back on the broadcasts tab", () -> contacts.getContactItem(list.getUser()) != null);
        // The restored entry must be of user type 4 and keep its name.
        assertEquals(4, contacts.getContactItem(list.getUser()).getUserType());
        assertEquals("News", contacts.getContactItem(list.getUser()).getName());
    }

    @Test
    public void aMemberWhoLeftFromGroupInfoCannotTalkThere() throws Exception {
        // B creates a group by sending groupCreate, carrying a vCard with the nickname, to the
        // server domain.
        Message create = new Message("xmpp.messenger.example", Message.Type.chat);
        GroupExt request = new GroupExt("groupCreate");
        request.setvCard("<vCard xmlns='vcard-temp'><NICKNAME>Team</NICKNAME><avatarType>5</avatarType></vCard>");
        create.addExtension(request);
        b.sendStanza(create);
        // The reply's GroupExt carries the group's login; adding DOMAIN gives its JID.
        String groupJid = group(got("the group created", bInbox, m -> group(m) != null)).getXmppLogin() + DOMAIN;
        Message add = new Message(groupJid, Message.Type.chat);
        GroupExt adding = new GroupExt("addUserToGroup");
        // A is added as a member with both flags false.
        adding.setUsers(new ArrayList<>(Arrays.asList(new GroupUserItem(A, false, false))));
        add.addExtension(adding);
        b.sendStanza(add);
        // A's app must store the group under its JID with the vCard nickname as its name.
        TestHost.waitFor("A added to the group", () -> contacts.getContactItem(groupJid) != null);
        assertEquals("Team", contacts.getContactItem(groupJid).getName());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupInfoActivity.class).putExtra("user", groupJid);
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, intent).setup().get();
        RecyclerView members = info.findViewById(R.id.recyclerView);
        // The member list must hold two entries before the leave action is used.
        TestHost.waitFor("the member list", () -> ((GroupInfoAdapter) members.getAdapter()).getItems().size() == 2);
        // Choosing the leave item and confirming it must send delSelfFrGroup, which B receives.
        shadowOf(info).clickMenuItem(R.id.left);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        got("B told that A left", bInbox, m -> group(m) != null && "delSelfFrGroup".equals(group(m).getElementName()));

        // After leaving, the info screen opens the group's chat.
        ChatActivity chat = next(info, ChatActivity.class);
        sendInChat(chat, "anyone?");
        // The refusal is the app's cant_talk_group string, placed in the chat as its last item.
        // The loop after the wait checks that nothing reached B.
        String refused = RuntimeEnvironment.getApplication().getString(R.string.cant_talk_group);
        TestHost.waitFor("the refusal shown", () -> {
            ChatItem last = contacts.getUserLastChat(contacts.getUserId(groupJid));
            return last != null && refused.equals(last.getMessageText());
        });
        for (Message m : bInbox) assertFalse("anyone?".equals(m.getBody()));
    }
}
