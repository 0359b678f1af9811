/*
 * Sends three things from the chat's input panel and checks B's message bodies: a phone-book
 * contact, a sticker and the current location. DeviceContacts is installed with two entries, and
 * the pick result selects the second one by its Data URI. The sticker is reached through the emoji
 * panel's second tab and the sticker grid. The location comes from a simulated GPS fix and is sent
 * once the geopos page's map manager exists. The panel helper waits for a given page of the input
 * panel to open and is also used by other tests.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.GridView;

import com.rockerhieu.emojicon.EmojiMainFragment;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kz.prilano.VTalk.activity.chat.input_panel.GeoposFragment;
import kz.prilano.VTalk.activity.chatmvp.ChatActivity;

/** From the input panel A sends B a contact from the phone book, a sticker and the place A stands at. */
@RunWith(RobolectricTestRunner.class)
public class FilesPanelTest extends ChatTestBase {

    @Test
    public void contactStickerAndLocationReachThePeerAsTheirBodies() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceContacts.install();
        // Insert order fixes the ids: Dana gets _id 1 and Erik gets _id 2, which is the "2" in the
        // picked URI below.
        DeviceContacts.add("Dana", "+77010000999");
        DeviceContacts.add("Erik", "+77010000998");
        ChatActivity chat = openChat();

        chat.findViewById(R.id.input_contact).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "2")));
        peerGot("the contact card", m -> "Contact\nErik\n+77010000998".equals(m.getBody()));
        // String.valueOf turns a null body into "null", so messages without a body don't throw
        // here.
        assertTrue(peerInbox.stream().noneMatch(m -> String.valueOf(m.getBody()).contains("Dana")));

        // The emoji panel carries the stickers as its second page.
        chat.findViewById(R.id.input_smile).performClick();
        EmojiMainFragment emoji = panel(chat, EmojiMainFragment.class);
        ((ViewGroup) ((ViewGroup) emoji.getView()).getChildAt(1)).getChildAt(0).performClick();
        // The grid lives in a child fragment of the emoji panel tagged "stickers".
        GridView grid = emoji.getChildFragmentManager().findFragmentByTag("stickers").getView().findViewById(R.id.sticker_grid);
        grid.performItemClick(null, 0, 0);
        peerGot("the sticker", m -> "meme_ukr_1".equals(m.getBody()));

        // The device's last fix, as the location service keeps it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.238);
        here.setLongitude(76.945);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) chat.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        chat.findViewById(R.id.input_geopos).performClick();
        GeoposFragment geo = panel(chat, GeoposFragment.class);
        // mapManager is private and is set asynchronously, so it is polled through reflection
        // until it is non-null.
        Field manager = GeoposFragment.class.getDeclaredField("mapManager");
        manager.setAccessible(true);
        TestHost.waitFor("the map", () -> {
            try {
                return manager.get(geo) != null;
            } catch (IllegalAccessException e) {
                // The lambda cannot throw the checked exception, so it is wrapped in an
                // AssertionError.
                throw new AssertionError(e);
            }
        });
        // Idling runs the main-thread work still queued after the map appeared, before the send
        // button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        geo.getView().findViewById(R.id.button).performClick();
        // The first message B got whose body starts with "{" is parsed as JSON.
        JSONObject place = new JSONObject(peerGot("the location", m -> m.getBody() != null && m.getBody().startsWith("{")).getBody());
        assertEquals(43.238, place.getDouble("lat"), 1e-9);
        assertEquals(76.945, place.getDouble("lng"), 1e-9);
        // The zoom has to be exactly 15; the tolerance is zero.
        assertEquals(15, place.getDouble("zoom"), 0);
    }

    /** Waits for the input panel to open with this page. */
    static <T extends Fragment> T panel(ChatActivity chat, Class<T> type) throws Exception {
        // Pages live in the child fragment manager of the fragment at R.id.inputPanel.
        FragmentManager fm = chat.getSupportFragmentManager().findFragmentById(R.id.inputPanel).getChildFragmentManager();
        Object[] found = new Object[1];
        TestHost.waitFor(type.getSimpleName() + " open", () -> {
            // the panel opens after the keyboard has gone and grows frame by frame
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            // A fragment counts only once it has a view, and the last matching fragment in the
            // list wins.
            for (Fragment f : fm.getFragments()) if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return type.cast(found[0]);
    }
}
