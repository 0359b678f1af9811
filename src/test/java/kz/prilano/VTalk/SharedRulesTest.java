/*
 * Checks three pieces of app logic on their own under Robolectric. The first is how the
 * conversation list adapter reorders, deletes and filters rows. The second is round-tripping an
 * auth request through IQ compression, along with attaching and removing the chat domain. The
 * third is the share sheet's direct targets, built from the conversations stored for a registered
 * user.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.service.chooser.ChooserTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kz.prilano.VTalk.activity.main.conversation.ConversationAdapter;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.service.MyChooserTargetService;
import kz.prilano.VTalk.utils.Utils;
import kz.prilano.VTalk.xmpp.iq.AuthExt;
import kz.prilano.VTalk.xmpp.iq.ResponseParser;

@RunWith(RobolectricTestRunner.class)
public class SharedRulesTest {

    @Test
    public void theConversationListMovesDeletesAndFilters() throws Exception {
        ContactItem aigerim = new ContactItem("100001@chat.example", "Aigerim", "+77010000001", 0);
        ContactItem bolat = new ContactItem("100002@chat.example", "Bolat", "+77010000002", 0);
        ContactItem dana = new ContactItem("100003@chat.example", "Dana", "+77010000003", 0);
        ConversationAdapter adapter = new ConversationAdapter(null);
        // Items are added in order, so the list starts with the three contacts in the order
        // created.
        for (ContactItem item : Arrays.asList(aigerim, bolat, dana)) adapter.itemAdd(item);

        // Moving the third item up puts it first and shifts the other two back one place each.
        adapter.itemMoveUp(dana);
        assertEquals(Arrays.asList(dana, aigerim, bolat), adapter.getItems());
        adapter.itemDelete(aigerim);
        assertEquals(Arrays.asList(dana, bolat), adapter.getItems());

        // The upper-case query matches the mixed-case name, so matching ignores case; the filter
        // runs asynchronously, hence the wait.
        adapter.getFilter().filter("BOL");
        TestHost.waitFor("the filter", () -> adapter.getItems().size() == 1);
        assertEquals(bolat, adapter.getItems().get(0));
        // An empty query brings back the whole list, which holds two rows after the deletion.
        adapter.getFilter().filter("");
        TestHost.waitFor("the whole list", () -> adapter.getItems().size() == 2);
    }

    @Test
    public void anAuthRequestSurvivesCompressionAndUsersKeepTheirDomain() {
        AuthExt request = new AuthExt();
        request.setExtTel("+77010000001");

        IQ packed = Utils.compressIq(request);
        // The phone number must not appear in the compressed XML text.
        assertTrue(!packed.getChildElementXML().toString().contains("77010000001"));
        ResponseParser parsed = new ResponseParser();
        // Decompressing the packed XML and parsing it must give back the request's type, 101.
        parsed.parse(Utils.decompressIq(packed.getChildElementXML().toString()));
        assertEquals(101, parsed.getType());

        // Attaching and removing the domain undo each other in both directions, from a full
        // address and from a bare login.
        assertEquals("100001@chat.example", Utils.attachDomain(Utils.detachDomain("100001@chat.example")));
        assertEquals("100001", Utils.detachDomain(Utils.attachDomain("100001")));
    }

    @Test
    public void theShareSheetOffersTheFourLatestConversationsOpeningTheApp() throws Exception {
        TestHost.registerUser("100921", "+77010000921");
        // Five conversations are stored one after another with a short pause between them, giving
        // each a later time than the one before.
        for (String login : Arrays.asList("100922", "100923", "100924", "100925", "100926")) {
            TestHost.storeConversation(login, "Chat " + login, "Hi");
            Thread.sleep(5);
        }

        List<String> offered = new ArrayList<>();
        // Creates the service and asks it for targets aimed at the main screen.
        for (ChooserTarget target : Robolectric.buildService(MyChooserTargetService.class).create().get()
                .onGetChooserTargets(new ComponentName("kz.prilano.VTalk", "kz.prilano.VTalk.activity.main.MainActivity"), null)) {
            assertEquals("kz.prilano.VTalk.activity.main.MainActivity", target.getComponentName().getClassName());
            offered.add(target.getTitle() + "|" + target.getIntentExtras().getString("user"));
        }
        // Only the four newest conversations are offered, newest first, so the oldest, 100922, is
        // left out.
        assertEquals(Arrays.asList("Chat 100926|100926@chat.example", "Chat 100925|100925@chat.example",
                "Chat 100924|100924@chat.example", "Chat 100923|100923@chat.example"), offered);
    }
}
