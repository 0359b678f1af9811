/*
 * Checks that a composing chat state from the peer puts the typing text into the open chat's
 * toolbar subtitle.
 */
package kz.prilano.VTalk;

import android.widget.TextView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.prilano.VTalk.activity.chatmvp.ChatActivity;

@RunWith(RobolectricTestRunner.class)
public class ChatTypingTest extends ChatTestBase {

    @Test
    public void thePeersTypingShowsInTheToolbar() throws Exception {
        ChatActivity activity = openChat();
        TextView subtitle = activity.findViewById(R.id.subtitle);

        // A null body leaves the stanza carrying only the chat state extension.
        fromPeer(null, new ChatStateExtension(ChatState.composing));

        TestHost.waitFor("typing shown", () -> activity.getString(R.string.typing).contentEquals(subtitle.getText()));
    }
}
