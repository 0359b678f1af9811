/*
 * Sends a message from A's chat screen to the peer and one back. It checks that the peer receives
 * the message from A's address and that A stores the reply.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.prilano.VTalk.activity.chatmvp.ChatActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ChatTestBase {

    @Test
    public void twoAccountsExchangeAMessageBothWays() throws Exception {
        ChatActivity activity = openChat();
        EditText input = activity.findViewById(R.id.input);
        input.setText("hello Bob");
        activity.findViewById(R.id.send).performClick();

        Message sent = peerGot("A's message at B", m -> "hello Bob".equals(m.getBody()));
        assertEquals(A + "@chat.example", sent.getFrom().replaceAll("/.*", ""));

        Message reply = new Message(A + "@chat.example", Message.Type.chat);
        reply.setBody("hi Alice");
        peer.sendStanza(reply);

        // The reply is looked up by the stanza id set on it before sending.
        assertEquals("hi Alice", stored(reply.getStanzaId()).getMessageText());
    }
}
