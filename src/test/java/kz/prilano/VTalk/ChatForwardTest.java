/*
 * Forwards a stored incoming message to a second contact and checks that the copy is stored for
 * that contact. The message is chosen through the chat's action mode, which moves on to the main
 * screen, and then through the contact chooser. The chooser is built on its own, and the intent
 * from its pick opens the target chat.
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

import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.activity.choose_contact.ChooseContactActivity;
import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.core.ChatItem;

@RunWith(RobolectricTestRunner.class)
public class ChatForwardTest extends ChatTestBase {

    @Test
    public void aMessageIsForwardedToAnotherChatChosenFromTheContacts() throws Exception {
        String c = "100703@chat.example";
        stubs.server.Servers.ACCOUNTS.add("100703", "secret-100703", "+77010000703");
        // Adding the contact only when it is absent keeps a single row for it.
        if (!contacts.isContactExists(c)) contacts.addContact(c, "Carol");
        stored(fromPeer("forward me", null).getStanzaId());
        ChatActivity activity = openChat();

        act(activity, "forward me", R.id.resend);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        chat.pause().stop(); // covered by the main screen

        ChooseContactActivity choose = Robolectric.buildActivity(ChooseContactActivity.class).setup().get();
        RecyclerView list = choose.findViewById(R.id.recyclerView);
        TestHost.waitFor("Carol listed", () -> rowOf(list, "Carol") != null);
        rowOf(list, "Carol").performClick();
        Intent next = shadowOf(choose).getNextStartedActivity();
        // The chooser hands the picked contact's address to the chat screen in the user extra.
        assertEquals(c, next.getStringExtra("user"));

        Robolectric.buildActivity(ChatActivity.class, next).setup();
        int carol = contacts.getUserId(c);
        // Matching the text alone could end the wait too early, so the copy's status must also
        // reach 5.
        TestHost.waitFor("the forwarded copy sent", () -> {
            ChatItem last = db.getLastMessage(carol, contacts.getConnectionUserId());
            return last != null && "forward me".equals(last.getMessageText()) && last.getMessageStatus() == 5;
        });
    }
}
