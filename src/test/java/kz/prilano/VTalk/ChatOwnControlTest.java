/*
 * Uses the chat's long-press action mode to copy, reply to, edit and delete messages. For each
 * action it checks either the clipboard or the control extension sent to the peer. Rows are found
 * by exact text, so the edit and the delete must target the row as the previous step left it.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.xmpp.ControlExt;

@RunWith(RobolectricTestRunner.class)
public class ChatOwnControlTest extends ChatTestBase {

    @Test
    public void aCopyAReplyAnEditAndADeleteFromTheScreen() throws Exception {
        String question = fromPeer("question", null).getStanzaId();
        stored(question);
        ChatActivity activity = openChat();
        EditText input = activity.findViewById(R.id.input);

        act(activity, "question", R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("question", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        act(activity, "question", R.id.reply);
        input.setText("answer");
        activity.findViewById(R.id.send).performClick();
        // The reply's stanza id becomes the target of the later edit and delete.
        String answer = peerGot("the reply", m -> "answer".equals(m.getBody()) && ctrl(m, question, "reply")).getStanzaId();

        act(activity, "answer", R.id.modify);
        input.setText("answer, edited");
        activity.findViewById(R.id.send).performClick();
        peerGot("the edit", m -> "answer, edited".equals(m.getBody()) && ctrl(m, answer, "modify"));

        act(activity, "answer, edited", R.id.del);
        peerGot("the delete", m -> ctrl(m, answer, "delete"));
    }

    /**
     * Matches substrings of the serialised extension. A message without the extension gives an
     * empty string and fails, while any XML containing both the id and the state word passes.
     */
    private static boolean ctrl(Message m, String id, String state) {
        ExtensionElement e = m.getExtension(ControlExt.ELEMENT, ControlExt.NAMESPACE);
        String xml = e == null ? "" : e.toXML().toString();
        return xml.contains(id) && xml.contains(state);
    }
}
