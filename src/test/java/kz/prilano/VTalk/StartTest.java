/*
 * Launches MainActivity the way the launcher does and checks where the user lands. With no user
 * registered, the activity starts RegActivity and finishes. With a user registered, it shows the
 * stored conversations newest first, each with its unread count. The test then mutes and unmutes
 * one of them from its long-press sheet, checking both the row's icon and the flag stored for that
 * contact.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.activity.main.conversation.ConversationFragment;
import kz.prilano.VTalk.activity.registration.RegActivity;
import kz.prilano.VTalk.api.database.DataHelperKt;
import kz.prilano.VTalk.core.ContactItem;

/** The app's singletons outlive a test, so the new user goes first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void aNewUserIsSentToRegistration() {
        // AppStart.launch starts the activity as it would be started from the home screen.
        MainActivity activity = AppStart.launch(MainActivity.class, AppStart.launcherIntent());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegActivity.class.getName(), next.getComponent().getClassName());
        // The main screen finishes, so Back does not lead back to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRegisteredUserSeesHisConversationsNewestFirstWithTheUnreadCountAndMutesOne() throws Exception {
        TestHost.registerUser("100911", "+77010000911");
        // The conversation stored first is the older one, so the one stored after the pause is
        // expected in the top row.
        TestHost.storeConversation("100913", "Bolat", "Hi");
        Thread.sleep(5);
        TestHost.storeConversation("100912", "Aigerim", "Salem!");

        MainActivity activity = AppStart.launch(MainActivity.class, AppStart.launcherIntent());

        // Waits until both rows have been bound, since the list fills in after the launch.
        TestHost.waitFor("the conversation rows", () -> conversations(activity).getChildCount() == 2);
        View row = conversations(activity).getChildAt(0);
        assertEquals("Aigerim", ((TextView) row.findViewById(R.id.user)).getText().toString());
        assertEquals("Salem!", ((TextView) row.findViewById(R.id.status)).getText().toString());
        // Each stored conversation carries one unread message, so the counter shows 1.
        assertEquals("1", ((TextView) row.findViewById(R.id.textViewCounter)).getText().toString());

        // The sheet's title flips: it offers muting first and offers enabling sound once the
        // contact is muted.
        assertEquals(activity.getString(R.string.silent), TestHost.popup(row, R.id.silent));
        // The row is fetched again after each change, because the list rebinds its rows.
        TestHost.waitFor("the mute icon", () -> conversations(activity).getChildAt(0).findViewById(R.id.silent).getVisibility() == View.VISIBLE);
        assertTrue(storedSilent("Aigerim"));
        assertEquals(activity.getString(R.string.enable_sound), TestHost.popup(conversations(activity).getChildAt(0), R.id.silent));
        TestHost.waitFor("the mute icon gone", () -> conversations(activity).getChildAt(0).findViewById(R.id.silent).getVisibility() == View.GONE);
        assertFalse(storedSilent("Aigerim"));
    }

    /** The contact's silent flag as TblContacts holds it. */
    private static boolean storedSilent(String name) {
        // Reads the contacts belonging to the user registered above and returns the flag of the
        // first one whose name matches.
        for (ContactItem c : DataHelperKt.getDataHelper(RuntimeEnvironment.getApplication()).getContacts("100911@chat.example"))
            if (name.equals(c.getName())) return c.isSilent();
        throw new AssertionError("no contact " + name);
    }

    private static RecyclerView conversations(MainActivity activity) {
        // Finds the conversations tab among the activity's fragments and returns the list inside
        // its view.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ConversationFragment) return fragment.getView().findViewById(R.id.recycler_view);
        }
        throw new AssertionError("no conversations tab");
    }
}
