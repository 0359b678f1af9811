/*
 * Sends from A's screen, answers with a read control from the peer, and checks that A's stored
 * message changes status.
 */
package kz.prilano.VTalk;

import android.widget.EditText;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.xmpp.MessageControlExt;

@RunWith(RobolectricTestRunner.class)
public class ChatReadTest extends ChatTestBase {

    @Test
    public void theReadReceiptTurnsTheSendersMessageRead() throws Exception {
        ChatActivity activity = openChat();
        ((EditText) activity.findViewById(R.id.input)).setText("read me");
        activity.findViewById(R.id.send).performClick();
        // The stanza id the peer receives is also the key under which A stored the message, so the
        // same id names the message in the receipt and in the lookup.
        String id = peerGot("A's message", m -> "read me".equals(m.getBody())).getStanzaId();

        Message read = new Message(A + "@chat.example", Message.Type.chat);
        read.addExtension(new MessageControlExt(id, "read"));
        peer.sendStanza(read);

        TestHost.waitFor("status read", () -> db.getMessage(id).getMessageStatus() == 6);
    }
}
