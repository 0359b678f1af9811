/*
 * Adds one contact through DataHelper on a Robolectric database and reads it back from getContacts
 * to check how it was stored. It checks the stored JID, the name and the phone number.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kz.prilano.VTalk.api.database.DataBase;
import kz.prilano.VTalk.api.database.DataHelper;
import kz.prilano.VTalk.core.ContactItem;

@RunWith(RobolectricTestRunner.class)
public class DataHelperTest {

    @Test
    public void storesAContactAndReadsItBackWithItsDomain() {
        Context context = RuntimeEnvironment.getApplication();
        DataHelper dataHelper = new DataHelper(new DataBase(context));

        // The name is passed with spaces on both sides, and the assertion below expects "Alice",
        // so the stored name must come back trimmed.
        dataHelper.addContact("alice@chat.example", " Alice ", null, 0, 0, "+77001234567", 0);

        ContactItem found = null;
        // The lookup matches the full JID including its domain, and the last matching item is
        // kept.
        for (ContactItem item : dataHelper.getContacts("me@chat.example")) {
            if (item.getUser().equals("alice@chat.example")) found = item;
        }
        assertNotNull(found);
        assertEquals("Alice", found.getName());
        assertEquals("+77001234567", found.getPhoneNumber());
    }
}
