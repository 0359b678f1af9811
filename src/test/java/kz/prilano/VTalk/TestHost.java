package kz.prilano.VTalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import kz.prilano.VTalk.api.Preferences;
import kz.prilano.VTalk.api.PreferencesKt;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.VTalk.repo.CurrentState;
import kz.prilano.VTalk.utils.Utils;
import stubs.server.Accounts;
import stubs.server.Servers;

/**
 * Plays the host's part in tests: starts the stand-in servers, leaves a user registered as the
 * registration screens do, runs the services the app starts, and runs the main looper while the
 * app works.
 */
public final class TestHost {

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private TestHost() {
    }

    public static void startServers() throws Exception {
        Servers.start();
    }

    /** Creates an account on the stand-in and stores it in the app's preferences. */
    public static Accounts.Account registerUser(String login, String phone) throws Exception {
        unstickMainThreadEvents();
        // The phone-book sync's guard is process-wide: a sync that died with an earlier test's app
        // would hold it, and a new start of the app has none in progress.
        RefreshContactsState.INSTANCE.setState(RefreshContactsState.StateEnum.invisible);
        startServers();
        Accounts.Account account = Servers.ACCOUNTS.add(login, "secret-" + login, phone);
        Preferences preferences = PreferencesKt.getPreferences(RuntimeEnvironment.getApplication());
        preferences.setConnectionLogin(account.login());
        preferences.setConnectionPassword(account.password());
        preferences.setTelNumber(phone);
        preferences.setRegistered(true);
        // The user's own contact row, as the registration reply (104) leaves it.
        ContactManager contacts = ContactManagerKt.getContactManagerOf(RuntimeEnvironment.getApplication());
        if (!contacts.isContactExists(login + "@chat.example")) contacts.createConnectionUser(login + "@chat.example");
        return account;
    }

    /** An open conversation with one unread message from the contact, kept where the app's screens read it. */
    public static void storeConversation(String login, String name, String text) {
        Application app = RuntimeEnvironment.getApplication();
        ContactManager contacts = ContactManagerKt.getContactManagerOf(app);
        int id = contacts.addContact(login + "@chat.example", name).getId();
        contacts.setContactConversation(id, 2);
        ChatItem message = new ChatItem(0L, id, contacts.getConnectionUserId(),
                text, Utils.getUnixTime(), 1, 4, text.length(), "start-" + login, false, 0L, null, 0, true, null, null);
        message.setId(CurrentState.Companion.getInstance(app).getDataHelper().addMessage(message));
        contacts.setUserLastChat(login + "@chat.example", message);
    }

    /**
     * EventBus outlives each test's main looper: a delivery queued when the last test ended was dropped
     * with that looper, and its main-thread poster would wait for it for ever.
     */
    public static void unstickMainThreadEvents() throws Exception {
        Field poster = EventBus.class.getDeclaredField("mainThreadPoster");
        poster.setAccessible(true);
        Field active = poster.getType().getDeclaredField("handlerActive");
        active.setAccessible(true);
        active.setBoolean(poster.get(EventBus.getDefault()), false);
    }

    /** Runs every service start the app has asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 0);
        }
    }

    /** Long-presses a list row and picks the entry of its popup sheet; returns the entry's title as shown. */
    public static CharSequence popup(View row, int itemId) {
        row.performLongClick();
        GridView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++)
            if (sheet.getAdapter().getItem(i) instanceof MenuItem && ((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == itemId) {
                sheet.performItemClick(sheet.getAdapter().getView(i, null, sheet), i, sheet.getAdapter().getItemId(i));
                return ((MenuItem) sheet.getAdapter().getItem(i)).getTitle();
            }
        throw new AssertionError("no popup entry " + itemId);
    }

    /** Runs the main looper and the started services until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
