/*
 * Checks that a message arriving while no chat screen is open raises a notification and raises
 * both the contact's and the conversation's unread counts. It then checks that the first
 * notification's action clears only that contact's notification, while another contact's
 * notification stays.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class ChatNotifyTest extends ChatTestBase {

    @Test
    public void aMessageToAClosedChatIsNotifiedAndCountedUnread() throws Exception {
        stored(fromPeer("are you there?", null).getStanzaId());

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.waitFor("the notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Bob", shadowOf(n).getContentTitle().toString());
        // Exactly one message has arrived, so both counters are expected at 1.
        assertEquals(1, contacts.getContactItem(B_JID).getNewMessagesCount());
        assertEquals(1, db.getConversationUnreadCount());

        // A second contact writes; "read" on Bob's older notification clears Bob's, not Carol's.
        String carol = "100703";
        if (!contacts.isContactExists(carol + "@chat.example")) contacts.addContact(carol + "@chat.example", "Carol");
        // The second contact's session gets a throwaway inbox, because only its sending is used.
        XMPPTCPConnection carolSession = connect(Servers.ACCOUNTS.add(carol, "secret-" + carol, "+77010000703"), new ArrayList<>());
        Message fromCarol = new Message(A + "@chat.example", Message.Type.chat);
        fromCarol.setBody("hi from Carol");
        carolSession.sendStanza(fromCarol);
        TestHost.waitFor("two notifications", () -> shadowOf(nm).getAllNotifications().size() == 2);
        // The first action of the notification raised for B is fired directly through its pending
        // intent.
        n.actions[0].actionIntent.send();
        int bobsId = contacts.getContactItem(B_JID).getId(), carolsId = contacts.getContactItem(carol + "@chat.example").getId();
        // Notifications are looked up by contact id, which means each contact's notification is
        // keyed on that id.
        TestHost.waitFor("Bob's notification cleared", () -> shadowOf(nm).getNotification(bobsId) == null);
        assertNotNull(shadowOf(nm).getNotification(carolsId));
        carolSession.disconnect();
    }
}
