package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatNotifyTest extends ChatTestBase {

    @Test
    public void aMessageToAClosedChatIsNotifiedAndCountedUnread() throws Exception {
        stored(fromPeer("are you there?", null).getStanzaId());

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.waitFor("the notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Bob", shadowOf(n).getContentTitle().toString());
        assertEquals(1, contacts.getContactItem(B_JID).getNewMessagesCount());
        assertEquals(1, db.getConversationUnreadCount());
    }
}
