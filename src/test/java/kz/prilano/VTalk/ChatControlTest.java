/*
 * Drives a reply, an edit and a delete from the peer's Smack session into A's message store, and
 * checks that each one lands on the first message's row.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kz.prilano.VTalk.xmpp.ControlExt;

@RunWith(RobolectricTestRunner.class)
public class ChatControlTest extends ChatTestBase {

    @Test
    public void aReplyAnEditAndADeleteReachThePeersDatabase() throws Exception {
        String first = fromPeer("first", null).getStanzaId();
        long firstId = stored(first).getId();

        String reply = fromPeer("answer", new ControlExt(first, ControlExt.STATE_REPLY)).getStanzaId();
        // The stored reply id must be the first message's database id, not its stanza id.
        assertEquals(Long.valueOf(firstId), stored(reply).getReplyId());

        fromPeer("first, edited", new ControlExt(first, ControlExt.STATE_MODIFY));
        // An edit keeps the first message's stanza id, so that row is re-read until its type turns
        // 13, and only then is the text compared.
        TestHost.waitFor("the edit", () -> db.getMessage(first).getMessageType() == 13);
        assertEquals("first, edited", db.getMessage(first).getMessageText());

        fromPeer("", new ControlExt(first, ControlExt.STATE_DELETE));
        TestHost.waitFor("the delete", () -> db.getMessage(first).getMessageType() == 12);
    }
}
