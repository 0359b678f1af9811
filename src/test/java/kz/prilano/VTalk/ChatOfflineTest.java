/*
 * Sends from A while the peer's session is down, and checks that the message reaches the peer once
 * it logs in again.
 */
package kz.prilano.VTalk;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.prilano.VTalk.activity.chatmvp.ChatActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatOfflineTest extends ChatTestBase {

    @Test
    public void aMessageToAnAbsentPeerArrivesWhenThePeerLogsIn() throws Exception {
        peer.disconnect();
        ChatActivity activity = openChat();
        ((EditText) activity.findViewById(R.id.input)).setText("while away");
        activity.findViewById(R.id.send).performClick();
        // This wait on status 5 comes first, so the peer is still away when A's send completes.
        TestHost.waitFor("sent", () -> db.getLastMessage(contacts.getUserId(B_JID), contacts.getConnectionUserId()).getMessageStatus() == 5);

        peer.connect(); // Smack logs in again with B's credentials

        // The same connection object reconnects, so its listener still fills peerInbox.
        peerGot("the kept copy", m -> "while away".equals(m.getBody()));
    }
}
