/*
 * Exercises A's contacts tab and the screens it opens, using the stub server, a device address
 * book and, in some tests, the friend's own Smack session. setUp gives each test the same data: an
 * app account for the friend, one address-book entry whose number matches that account, and one
 * entry that matches no account. The list is read through rows, texts and row, which lay out the
 * fragment's RecyclerView again on every call. Screen changes are followed through the
 * application's queue of started intents.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.activity.contact_info.InfoActivity;
import kz.prilano.VTalk.activity.file_explorer.FileExplorerActivity;
import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.activity.main.contacts.ContactFragment;
import kz.prilano.VTalk.activity.view_ava.ViewAvaActivity;
import kz.prilano.VTalk.utils.Utils;
import stubs.server.Servers;

/**
 * Native graphics mode makes bitmaps decode to real pixels, which the avatar test measures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {

    private static final String ME = "100811", FRIEND = "100812", FRIEND_JID = FRIEND + "@chat.example";
    private XMPPTCPConnection friend;

    @Before
    public void setUp() throws Exception {
        TestHost.registerUser(ME, "+77010000811");
        Servers.ACCOUNTS.add(FRIEND, "secret-" + FRIEND, "+77010000812");
        // Apart from the spaces, the first entry's number equals FRIEND's registered number, so it
        // is expected to list as an app user. The second entry matches no account and is expected
        // to list as invitable.
        DeviceContacts.install();
        DeviceContacts.add("Bob", "+7 701 000 0812");
        DeviceContacts.add("Carol", "+7 701 000 0899");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        if (friend != null) friend.disconnect();
    }

    /** The friend's own device: logged in with a status text. */
    private void friendOnline(String status) throws Exception {
        friend = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("xmpp.messenger.example").setServiceName("xmpp.messenger.example")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        friend.connect();
        friend.login(FRIEND, "secret-" + FRIEND, "vtalk");
        // The presence carries the status text, priority 0 and available mode, and the tab shows
        // that text as the friend's second line.
        friend.sendStanza(new Presence(Presence.Type.available, status, 0, Presence.Mode.available));
    }

    private static MainActivity openContactsTab() throws Exception {
        // The settab extra selects the contacts tab by the enum's ordinal.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, MainActivity.Companion
                .getLaunchIntent(RuntimeEnvironment.getApplication()).putExtra("settab", Tabs.contact.ordinal())).setup().get();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ContactFragment) ((ContactFragment) f).onRefresh();
        TestHost.waitFor("the friend listed", () -> row(activity, "Bob") != null);
        return activity;
    }

    private static List<View> rows(MainActivity activity) {
        List<View> rows = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof ContactFragment && f.getView() != null) {
                RecyclerView list = f.getView().findViewById(R.id.list);
                // Exact 480 by 2000 specs followed by layout make the RecyclerView create its
                // visible children. A fragment without a view is skipped.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 2000);
                for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
            }
        return rows;
    }

    /** Each row as "name|second line": an app user's status, or an address-book entry's number. */
    private static List<String> texts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(activity)) {
            // App-user rows have a user view, and any other row is taken as an address-book entry.
            boolean user = row.findViewById(R.id.user) != null;
            // For example, the unmatched entry, added with spaces, is expected as its name, a bar
            // and its number without spaces. A newly found app user with an empty second line
            // reads as Dave|.
            texts.add(((TextView) row.findViewById(user ? R.id.user : R.id.displayName)).getText() + "|"
                    + ((TextView) row.findViewById(user ? R.id.uname : R.id.status)).getText());
        }
        return texts;
    }

    /** The row of an app user. */
    private static View row(MainActivity activity, String name) {
        for (View row : rows(activity)) {
            TextView t = row.findViewById(R.id.user);
            // Only app-user rows are searched, and the name must match exactly.
            if (t != null && t.getText().toString().equals(name)) return row;
        }
        return null;
    }

    /** Long-presses a contact and picks an entry of its popup sheet. */
    private static void popup(MainActivity activity, String name, int itemId) {
        TestHost.popup(row(activity, name), itemId);
    }

    private static Intent nextActivity() {
        // The application's shadow collects activity starts from any of its activities, and each
        // call removes and returns the oldest one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Checks that the friend is listed with the presence status ahead of the invitable entry and
     * is on the server roster. It also checks that tapping the friend opens a chat, that the
     * friend's status goes once its session ends, and that the other entry starts an SMS invite.
     */
    @Test
    public void phoneBookFriendsWhoUseTheAppAreListedWithStatusTheRestInvitable() throws Exception {
        friendOnline("Driving");
        MainActivity activity = openContactsTab();

        TestHost.waitFor("the friend's status", () -> texts(activity).contains("Bob|Driving"));
        List<String> texts = texts(activity);
        assertTrue(texts.indexOf("Bob|Driving") < texts.indexOf("Carol|+77010000899"));
        // Roster entries are matched by prefix on the friend's bare address.
        assertTrue(Servers.xmpp().rosterOf(ME).stream().anyMatch(i -> i.startsWith(FRIEND_JID)));
        assertEquals(View.VISIBLE, row(activity, "Bob").findViewById(R.id.status).getVisibility());
        // The invitable row is found by its position in texts, because row only finds app users.
        rows(activity).get(texts.indexOf("Carol|+77010000899")).performClick();
        Intent invite = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, invite.getAction());
        assertEquals("smsto:+77010000899", invite.getDataString());
        row(activity, "Bob").performClick();
        assertEquals(ChatActivity.class.getName(), nextActivity().getComponent().getClassName());

        friend.disconnect();
        // Going offline makes the status view INVISIBLE rather than GONE.
        TestHost.waitFor("the friend offline", () -> row(activity, "Bob").findViewById(R.id.status).getVisibility() == View.INVISIBLE);
    }

    /**
     * Adds a contact through the device's insert screen. The test writes the entry to the address
     * book itself before delivering RESULT_OK, then expects the new account listed as an app user
     * with an empty second line.
     */
    @Test
    public void aContactAddedOnTheDevicesContactsScreenIsFound() throws Exception {
        Servers.ACCOUNTS.add("100813", "secret-100813", "+77010000813");
        MainActivity activity = openContactsTab();

        activity.findViewById(R.id.fab).performClick();
        Intent insert = nextActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        DeviceContacts.add("Dave", "+77010000813");
        shadowOf(activity).receiveResult(insert, Activity.RESULT_OK, null);

        TestHost.waitFor("Dave listed", () -> texts(activity).contains("Dave|"));
    }

    @Test
    public void muteAndDeleteFromTheContactPopup() throws Exception {
        MainActivity activity = openContactsTab();

        // The popup entries act on the long-pressed row, and muting shows that row's silent
        // marker.
        popup(activity, "Bob", R.id.silent);
        assertEquals(View.VISIBLE, row(activity, "Bob").findViewById(R.id.silent).getVisibility());

        popup(activity, "Bob", R.id.del);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("Bob off the roster", () -> row(activity, "Bob") == null
                && Servers.xmpp().rosterOf(ME).stream().noneMatch(i -> i.startsWith(FRIEND_JID)));
    }

    /**
     * Opens the friend's info screen from the popup and checks the status, the phone numbers, the
     * dial and chat actions, and blocking and unblocking on the server.
     */
    @Test
    public void contactInfoShowsTheContactAndBlocksAndUnblocksOnTheServer() throws Exception {
        friendOnline("At work");
        MainActivity main = openContactsTab();
        popup(main, "Bob", R.id.info);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, nextActivity()).setup().get();
        TestHost.waitFor("the status", () -> "At work".equals(((TextView) info.findViewById(R.id.status)).getText().toString()));

        RecyclerView numbers = info.findViewById(R.id.recyclerView);
        // Zero specs are unspecified, and the fixed layout makes the numbers list create its rows.
        numbers.measure(0, 0);
        numbers.layout(0, 0, 480, 800);
        // Unlike the invite line in the contact list, this number keeps its spaces, and the dial
        // intent carries it the same way.
        assertEquals("+7 701 000 0812", ((TextView) numbers.getChildAt(0).findViewById(R.id.data)).getText().toString());
        numbers.getChildAt(0).performClick();
        assertEquals("tel:+7 701 000 0812", nextActivity().getDataString());
        info.findViewById(R.id.open_button).performClick();
        assertEquals(ChatActivity.class.getName(), nextActivity().getComponent().getClassName());

        shadowOf(info).clickMenuItem(R.id.block);
        // Blocking and unblocking are checked against the server's ban state, not on the screen.
        TestHost.waitFor("the ban", () -> Servers.ACCOUNTS.banned(ME, FRIEND));
        shadowOf(info).clickMenuItem(R.id.unblock);
        TestHost.waitFor("the unban", () -> !Servers.ACCOUNTS.banned(ME, FRIEND));

        // A user who is no contact: the screen closes rather than resume with nothing to show.
        InfoActivity.launchActivity(info, "100899@chat.example");
        assertTrue(Robolectric.buildActivity(InfoActivity.class, nextActivity()).create().get().isFinishing());
    }

    /**
     * Writes two files into the friend's file folder and opens them through the info screen's
     * files entry. One file is then deleted through the explorer's action mode and its
     * confirmation, and only that file leaves both the list and the disk.
     */
    @Test
    public void receivedFilesAreListedAndASelectedOneIsDeletedAfterConfirming() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File notes = new File(Utils.getFilePath(FRIEND_JID), "notes.txt"), song = new File(Utils.getFilePath(FRIEND_JID), "song.mp3");
        Files.write(notes.toPath(), "notes".getBytes());
        Files.write(song.toPath(), "song".getBytes());
        popup(openContactsTab(), "Bob", R.id.info);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, nextActivity()).setup().get();
        info.findViewById(R.id.files_lay).performClick();
        FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class, nextActivity()).setup().get();
        RecyclerView list = explorer.findViewById(R.id.recyclerForImages);
        TestHost.waitFor("both files listed", () -> ChatTestBase.rowOf(list, "notes.txt") != null && ChatTestBase.rowOf(list, "song.mp3") != null);

        ChatTestBase.rowOf(list, "notes.txt").performLongClick();
        ((ActionMode) ChatTestBase.field(explorer.getActionMode(), "actionMode")).getMenu().performIdentifierAction(R.id.del, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the deleted file off the list", () -> ChatTestBase.rowOf(list, "notes.txt") == null);
        assertFalse(notes.exists());
        assertTrue(song.exists() && ChatTestBase.rowOf(list, "song.mp3") != null);
    }

    /**
     * Uploads a generated picture as the friend's full avatar and opens the viewer. It checks that
     * the viewer saved the same bytes under the friend's folder and shows a decoded bitmap.
     */
    @Test
    public void theAvatarViewerDownloadsTheFullPictureAndShowsIt() throws Exception {
        // The friend's app has put up its full-size picture.
        byte[] full = FilesTest.jpeg(1280, 960);
        HttpURLConnection post = FilesTest.open("/avatarPost", FRIEND, "full");
        post.setRequestProperty("Filename", "full"); // an avatar's name is sent plain
        post.setDoOutput(true);
        post.getOutputStream().write(full);
        // A 200 response is required before the viewer opens, so the download has a picture to
        // fetch.
        assertEquals(200, post.getResponseCode());

        ViewAvaActivity viewer = Robolectric.buildActivity(ViewAvaActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewAvaActivity.class).putExtra("user", FRIEND_JID)).setup().get();
        ImageView picture = viewer.findViewById(R.id.imageView);
        TestHost.waitFor("the full picture shown", () -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null);

        // The saved file must equal the uploaded bytes exactly, so the picture is stored as
        // downloaded, without being encoded again.
        assertArrayEquals(full, Files.readAllBytes(new File(Utils.getFilePath(FRIEND_JID), "avatar.jpg").toPath()));
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // This is an aspect check within 8. The 1280 by 960 upload gives 4 × 960 = 3840 and 3 ×
        // 1280 = 3840, so any scaling must keep that ratio.
        assertEquals(4 * shown.getHeight(), 3 * shown.getWidth(), 8);
        // The centre pixel's blue channel must be within 8 of 200, which leaves room for JPEG
        // loss.
        assertEquals(200, Color.blue(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)), 8);
        // Once the picture is shown, the progress bar must be gone, not merely hidden.
        assertEquals(View.GONE, viewer.findViewById(R.id.progressBar).getVisibility());
    }
}
