/*
 * Searches the main screen for a stored incoming message, and checks that the hit opens B's chat
 * at that message's database id.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.activity.main.search.SearchContainer;

@RunWith(RobolectricTestRunner.class)
public class ChatSearchTest extends ChatTestBase {

    @Test
    public void theMainSearchFindsAStoredMessageAndOpensItsChat() throws Exception {
        long id = stored(fromPeer("a needle in the hay", null).getStanzaId()).getId();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SearchContainer search = main.findViewById(R.id.searchContainer);
        // The search container's first child is taken as the result list.
        RecyclerView list = (RecyclerView) search.getChildAt(0);

        // The query callback is called directly rather than by typing into a search view.
        search.onQueryTextChange("needle");

        TestHost.waitFor("the found message", () -> rowOf(list, "a needle in the hay") != null);
        rowOf(list, "a needle in the hay").performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        while (chat != null && chat.getStringExtra("user") == null) chat = shadowOf(main).getNextStartedActivity();
        assertEquals(B_JID, chat.getStringExtra("user"));
        assertEquals(id, chat.getLongExtra("fileChatId", -1));
    }
}
