/*
 * Drives the app through whole user journeys under Robolectric, against the servers that Servers
 * and TestHost start. It covers registering with a texted code and reaching the main screen,
 * logging in on start and recovering after the connection drops, and publishing a status that a
 * subscribed contact receives. All tests share one JVM, so the connection singleton, the
 * preferences and process-wide states carry over from one test to the next. newProcess rebuilds
 * the connection before each test, and each test either resets the preferences itself or calls
 * TestHost.registerUser. Progress is observed through TestHost.waitFor, which pumps the main
 * looper and the started services until a condition holds.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.activity.registration.RegActivity;
import kz.prilano.VTalk.activity.registration.RegUserProfileActivity;
import kz.prilano.VTalk.activity.status.StatusActivity;
import kz.prilano.VTalk.api.Preferences;
import kz.prilano.VTalk.api.PreferencesKt;
import kz.prilano.VTalk.api.VTalkConnection;
import kz.prilano.VTalk.sync.SyncAdapter;
import kz.prilano.call.call.CallManager;
import kz.prilano.call.call.NotificationApi;
import stubs.server.Servers;
import stubs.server.Xml;
import stubs.server.XmppServer;

/**
 * Name order runs aRegistered... and aStatusChange... before newUser..., so the registration test
 * runs last and must clear the registered flag and credentials those tests left.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest {

    /** The app's connection singleton; its monitor is held while the app logs in or pings. */
    private static Object appConnection() throws Exception {
        // Reads the private static field by reflection; it holds null until the app has built its
        // connection in this JVM, and newProcess then has nothing to reset.
        Field instance = VTalkConnection.class.getDeclaredField("vTalkConnection");
        instance.setAccessible(true);
        return instance.get(null);
    }

    /** Each test is a new start of the app: the connection singleton (it outlives a test in this JVM)
     *  drops the session it holds for an earlier test's user and builds a new connection. */
    @Before
    public void newProcess() throws Exception {
        Object app = appConnection();
        if (app == null) return;
        // Taking the monitor the app holds while logging in or pinging keeps the rebuild from
        // interleaving with a login already under way.
        synchronized (app) {
            // Destroy runs before create, so the new connection starts without the earlier
            // session.
            for (String step : new String[] {"destroyXMPPConnection", "createXMPPConnection"}) {
                Method m = VTalkConnection.class.getDeclaredMethod(step);
                m.setAccessible(true);
                m.invoke(app);
            }
        }
    }

    private static Preferences preferences() {
        return PreferencesKt.getPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the activity the given one started last, as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Consumes the next queued start, so a later call sees a later start; the class-name check
        // fails the test if the screen went somewhere else.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building with the started intent passes its extras to the new screen, as a real start
        // would.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void pressOk(Toolbar toolbar) {
        // Fires the toolbar's OK item through its menu handling, as a tap on it would.
        toolbar.getMenu().performIdentifierAction(R.id.ok, 0);
    }

    @Test
    public void newUserRegistersWithTheTextedCodeAndReachesTheMainScreen() throws Exception {
        // A new install stores no user; the app's preferences outlive this class's other tests.
        preferences().setRegistered(false);
        // Empty credentials together with the cleared flag leave the app with no stored user.
        preferences().setConnectionCredentials("", "");
        // Resets the process-wide phone-book sync guard, which an earlier test's sync may have
        // left set.
        RefreshContactsState.INSTANCE.setState(RefreshContactsState.StateEnum.invisible);
        TestHost.startServers();
        Context app = RuntimeEnvironment.getApplication();
        // An existing app user whose number goes into the phone book, so the matching step at the
        // end has someone to find.
        Servers.ACCOUNTS.add("100322", "secret-100322", "+77010000322");
        DeviceContacts.install();
        // The same number as the account above but written with spaces, so the match has to
        // compare numbers after normalising them.
        DeviceContacts.add("Bob", "+7 701 000 0322");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // With the SIM country set, the national digits typed below are expected to become
        // +77015550321, the number the server is queried with later.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("kz");
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();

        reg.findViewById(R.id.langNext).performClick();
        ((EditText) reg.findViewById(R.id.phone)).setText("701 555 0321");
        pressOk(reg.findViewById(R.id.phoneToolbar));
        Toolbar codeToolbar = reg.findViewById(R.id.codeToolbar);
        // The OK item on the code step is enabled only once the phone step has gone through, so
        // this waits for the server to accept the number.
        TestHost.waitFor("the code step", () -> codeToolbar.getMenu().findItem(R.id.ok).isEnabled());
        // The system syncs the phone book while the user waits for the text: the not yet registered
        // session's request is refused.
        new SyncAdapter(app, true).onPerformSync(null, null, null, null, null);
        // The contacts broadcast is sent even when the request is refused, so its arrival marks
        // the end of the sync.
        TestHost.waitFor("the refused phone book", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()
                .stream().anyMatch(i -> "kz.prilano.VTalk.onReceiveContacts".equals(i.getAction())));
        // Reads the code the server texted to the new number.
        String texted = Servers.xmpp().textMessage("+77015550321");
        EditText code = reg.findViewById(R.id.code);
        // Picks a code certain to be wrong: 4712 if the texted code is 4711, otherwise 4711.
        code.setText(texted.equals("4711") ? "4712" : "4711");
        pressOk(codeToolbar);
        TestHost.waitFor("the wrong-code message", () -> code.getError() != null);
        assertEquals(reg.getString(R.string.wrong_secret), code.getError().toString());
        code.setText(texted);
        pressOk(codeToolbar);
        // Both conditions are needed: the screen finishes and the registered flag is stored.
        TestHost.waitFor("the registration", () -> reg.isFinishing() && preferences().getRegistered());

        // The server created an account for the new phone; the credentials the app stored must be
        // that account's.
        String login = Servers.ACCOUNTS.byPhone("+77015550321");
        assertEquals(login, preferences().getConnectionLogin());
        assertEquals(Servers.ACCOUNTS.get(login).password(), preferences().getConnectionPassword());
        RegUserProfileActivity profile = next(reg, RegUserProfileActivity.class);
        // The progress bar hides once the user's own vCard has loaded.
        TestHost.waitFor("the own vCard", () -> profile.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        ((EditText) profile.findViewById(R.id.userName)).setText("Aigerim");
        shadowOf(profile).clickMenuItem(R.id.ok);
        // The save reaches the server asynchronously, so this polls until the vCard carries a
        // nickname.
        TestHost.waitFor("the name on the server", () -> {
            Xml card = Servers.xmpp().vCard(XmppServer.ext(login));
            return card != null && card.child("NICKNAME", null) != null;
        });
        Xml card = Servers.xmpp().vCard(XmppServer.ext(login));
        assertEquals("Aigerim", card.child("NICKNAME", null).text());
        StatusActivity status = next(profile, StatusActivity.class);
        shadowOf(status).clickMenuItem(R.id.ok);
        MainActivity main = next(status, MainActivity.class);
        assertFalse(main.isFinishing());
        // The phone book is matched once registered: the friend who uses the app is on the new user's roster.
        TestHost.waitFor("the friend on the roster", () -> Servers.xmpp().rosterOf(login).stream().anyMatch(i -> i.startsWith("100322@chat.example")));

        // The call server knows the new user: a peer's missed call is fetched at the next login (VTalkConnection's onLogin),
        // though another user of this app process (this class's earlier tests) used the call server before.
        Servers.ACCOUNTS.add("100971", "secret-100971", "+77010000971");
        // A second account reports a missed call to the call server with basic auth; the reply
        // must contain "success" before the app can fetch it.
        try (Response missed = new OkHttpClient().newCall(new Request.Builder().url("http://call-server.example:8000/api/v1/scall/missed")
                .header("Authorization", Credentials.basic("100971", "secret-100971"))
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"to_user\":\"" + login + "\"}")).build()).execute()) {
            assertTrue(missed.body().string().contains("success"));
        }
        ((MyApp) app).getKodein().getTyped().instance(CallManager.class).serviceConnected();
        TestHost.waitFor("the missed-call notification", () -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationApi.INSTANCE.getID_CALL_MISSED()) != null);
    }

    @Test
    public void aRegisteredUserLogsInOnStartAndTheBarShowsWhileTheConnectionIsLost() throws Exception {
        // With a registered user stored, a launch logs in instead of opening registration.
        TestHost.registerUser("100901", "+77010000901");

        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, AppStart.launcherIntent()).setup();
        MainActivity main = screen.get();
        TestHost.waitFor("the session", () -> Servers.xmpp().isOnline("100901"));

        View bar = main.findViewById(R.id.noConnection);
        // Taking the monitor waits out any login or ping under way, so the server stops between
        // them.
        synchronized (appConnection()) { // once the login's work is done
            Servers.xmpp().stop();
        }
        // The finally block restarts the server even if the wait times out, so later tests find it
        // running.
        try {
            TestHost.waitFor("the no-connection bar", () -> bar.getVisibility() == View.VISIBLE);
        } finally {
            Servers.xmpp().start();
        }
        // Both parts must hold: the session is back on the server and the bar has hidden again.
        TestHost.waitFor("the session again", () -> Servers.xmpp().isOnline("100901") && bar.getVisibility() != View.VISIBLE);
        // The user leaves: the status timer stops, and no event for the main thread outlives the test.
        screen.pause();
        // A condition that is always true pumps the looper and services once, draining the work
        // the pause queued.
        TestHost.waitFor("the screen left", () -> true);
    }

    @Test
    public void aStatusChangeIsSeenByASubscribedContact() throws Exception {
        TestHost.registerUser("100961", "+77010000961");
        Servers.ACCOUNTS.add("100962", "secret-100962", "+77010000962");
        // A second XMPP client, logged in directly as the friend, with TLS required.
        XMPPTCPConnection friend = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("xmpp.messenger.example").setServiceName("xmpp.messenger.example")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        friend.connect();
        friend.login("100962", "secret-100962", "vtalk");
        // The friend announces itself as available before asking for the app user's presence.
        friend.sendStanza(new Presence(Presence.Type.available));
        Roster roster = Roster.getInstanceFor(friend);
        // Adding the app user to the roster asks to subscribe; the status can only reach the
        // friend once that subscription exists.
        roster.createEntry("100961@chat.example", "A", null);

        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        ((EditText) status.findViewById(R.id.editText)).setText("At the gym");
        shadowOf(status).clickMenuItem(R.id.ok);

        // Polls the friend's roster until the app user's presence carries the new status text.
        TestHost.waitFor("the status at the contact", () -> "At the gym".equals(roster.getPresence("100961@chat.example").getStatus()));
        // The new status is also kept in the app's preferences.
        assertEquals("At the gym", preferences().getStatus());
        friend.disconnect();
    }
}
