/*
 * Tests single screens against the servers from Servers, with ME registered before each test:
 * feedback, news sources and the news tab, settings, profile name, text sharing, the about screen,
 * language, theme, chat background and push registration. Setup also adds two news sources to the
 * HTTP server, the first with twelve articles and the second with one. confirmDialog presses the
 * positive button of the latest AlertDialog and then runs pending main-looper work so the
 * handler's effects show. Each test drives an activity through Robolectric and checks Preferences,
 * TinyDb, CurrentState or the server's records.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kz.prilano.VTalk.activity.about.AboutActivity;
import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.activity.edit_my_profile.EditUserProfileActivity;
import kz.prilano.VTalk.activity.feedback.FeedbackActivity;
import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.activity.main.news.NewsFragment;
import kz.prilano.VTalk.activity.news_full.NewsFullActivity;
import kz.prilano.VTalk.activity.profile.ProfileActivity;
import kz.prilano.VTalk.activity.select_background.SelectBackgroundActivity;
import kz.prilano.VTalk.api.Preferences;
import kz.prilano.VTalk.api.PreferencesKt;
import kz.prilano.VTalk.api.database.DataHelper;
import kz.prilano.VTalk.core.TinyDb;
import kz.prilano.VTalk.dialog.ChooseAutoloadActivity;
import kz.prilano.VTalk.dialog.ChooseLangActivity;
import kz.prilano.VTalk.dialog.ChooseRssActivity;
import kz.prilano.VTalk.dialog.ThemeActivity;
import kz.prilano.VTalk.gcm.GcmRegistrationService;
import kz.prilano.VTalk.repo.CurrentState;
import kz.prilano.VTalk.service.XMPPService;

import stubs.server.Accounts;
import stubs.server.Servers;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {

    private static final String ME = "100801";
    private Application app;

    /**
     * Static because JUnit makes a new instance per test. Once set, later setups skip adding the
     * sources again.
     */
    private static boolean feeds;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.registerUser(ME, "+77010000801");
        // Registration runs for every test; only the news data is guarded by the flag.
        if (feeds) return;
        feeds = true;
        Servers.http().addNewsSource("11", "Tengri");
        Servers.http().addNewsSource("12", "Zakon");
        // Articles 1 to 12 are added in order. The news test expects the one numbered 12, added
        // last, at the top.
        for (int i = 1; i <= 12; i++)
            Servers.http().addArticle("11", "Tengri " + i, "text " + i, "2024-01-" + i, "http://news.example/" + i, null);
        Servers.http().addArticle("12", "Zakon 1", "text", "2024-02-01", "http://zakon.example/1", null);
    }

    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without idling the main looper, work posted by the button handler would not have run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void feedbackIsRefusedEmptyKeptAsDraftAndSent() throws Exception {
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText text = form.findViewById(R.id.message_text);
        // Submitting an empty form must set an error on the text field and leave the form open.
        shadowOf(form).clickMenuItem(R.id.ok);
        assertNotNull(text.getError());
        assertFalse(form.isFinishing());
        text.setText("The app");
        // Backing out with text keeps it as a draft, which the next form restores.
        form.onBackPressed();

        form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        text = form.findViewById(R.id.message_text);
        assertEquals("The app", text.getText().toString());
        // Per the assertion message, an append past the field's limit is undone back to the
        // restored draft.
        text.append("!".repeat(10000));
        assertEquals("an edit past the limit gives back the restored draft", "The app", text.getText().toString());
        text.append(" is fine");
        ((EditText) form.findViewById(R.id.message_header)).setText("me@mail.example");
        shadowOf(form).clickMenuItem(R.id.ok);

        TestHost.waitFor("the feedback", () -> !Servers.http().feedback().isEmpty());
        // The server's record starts with the login, then the e-mail line, then the message text.
        assertTrue(Servers.http().feedback().get(0).startsWith(ME + ": Email: me@mail.example\nThe app is fine\n"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void chosenNewsSourcesAreSaved() throws Exception {
        ChooseRssActivity chooser = Robolectric.buildActivity(ChooseRssActivity.class).setup().get();
        ListView list = chooser.findViewById(R.id.listView);
        // Waits until the adapter lists the two sources; populateItems then creates the row views.
        TestHost.waitFor("the sources", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        shadowOf(list).populateItems();
        // Clicking the second row's text selects it, so OK saves only its id and name plus the
        // wasSelectedBefore1 flag.
        list.getChildAt(1).findViewById(R.id.textView).performClick();
        chooser.findViewById(R.id.buttonOk).performClick();

        TinyDb tinyDb = new TinyDb(app);
        assertEquals(List.of("12"), tinyDb.getListString("selectedIdRss"));
        assertEquals(List.of("Zakon"), tinyDb.getListString("selectedRss"));
        assertTrue(tinyDb.getBoolean("wasSelectedBefore1"));
    }

    @Test
    public void theNewsTabShowsAPageOfTheFirstSourceAndOpensAnArticle() throws Exception {
        // The action name with a ".news" suffix opens MainActivity on the news tab.
        Intent intent = new Intent(Intent.ACTION_VIEW + ".news").setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        NewsFragment news = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof NewsFragment) news = (NewsFragment) f;
        RecyclerView list = news.getView().findViewById(R.id.recycler_view);
        // Eleven items for a source with twelve articles; the wait also needs at least one
        // laid-out row.
        TestHost.waitFor("a page of articles", () -> list.getAdapter().getItemCount() == 11 && list.getChildCount() > 0);

        // Opening the tab must store the first source as the selected one.
        assertEquals(List.of("11"), new TinyDb(app).getListString("selectedIdRss"));
        TextView caption = list.getChildAt(0).findViewById(R.id.caption);
        assertEquals("Tengri 12", caption.getText().toString());
        // Tapping the card opens the full-article screen.
        list.getChildAt(0).findViewById(R.id.cardView).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsFullActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSettingToggledInSettingsPersists() {
        Preferences preferences = PreferencesKt.getPreferences(app);
        // The value is read first, so one tap must flip it. A fresh settings screen must then show
        // the stored value on its switch.
        boolean sound = preferences.isNotifSound();
        ProfileActivity settings = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        settings.findViewById(R.id.sound_lay).performClick();
        assertEquals(!sound, preferences.isNotifSound());

        settings = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(!sound, ((CompoundButton) settings.findViewById(R.id.sound_switch)).isChecked());
    }

    @Test
    public void autoloadChosenFromSettingsIsStored() {
        // The stored flags are read before the change so the result can be compared bitwise.
        int flags = PreferencesKt.getPreferences(app).getAutoloadFlag();
        ProfileActivity settings = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        settings.findViewById(R.id.mobile_autoload_lay).performClick();
        ChooseAutoloadActivity chooser = Robolectric.buildActivity(ChooseAutoloadActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = chooser.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        // Tapping the first row toggles the lowest bit, e.g. 6 becomes 7 and 7 becomes 6; hence
        // the XOR with 1.
        list.getChildAt(0).findViewById(R.id.textView).performClick();
        chooser.findViewById(R.id.buttonOk).performClick();

        assertEquals(flags ^ 1, PreferencesKt.getPreferences(app).getAutoloadFlag());
    }

    @Test
    public void clearingAllChatsInSettingsEmptiesTheHistory() {
        DataHelper db = CurrentState.Companion.getInstance(app).getDataHelper();
        // A stored conversation gives the clear action something to delete.
        TestHost.storeConversation("100803", "Erlan", "Salem!");
        ProfileActivity settings = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        settings.findViewById(R.id.clear_all_chats_lay).performClick();
        confirmDialog();

        // After confirming, the message stored under start-100803 must be gone.
        assertNull(db.getMessage("start-100803"));
    }

    @Test
    public void anEditedOwnNameReachesTheServer() throws Exception {
        // A must be online because the profile is loaded from and saved to the XMPP server.
        XMPPService.login(app);
        TestHost.waitFor("the session", () -> Servers.xmpp().isOnline(ME));
        EditUserProfileActivity editor = Robolectric.buildActivity(EditUserProfileActivity.class).setup().get();
        // The user types once the screen shows the server's profile, as its own request's answer fills it.
        TestHost.waitFor("the profile shown", () -> editor.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        ((EditText) editor.findViewById(R.id.userName)).setText("Aidos");
        shadowOf(editor).clickMenuItem(R.id.ok);

        // String.valueOf turns a missing vCard into "null", so the wait keeps polling instead of
        // throwing.
        TestHost.waitFor("the vCard", () -> String.valueOf(Servers.xmpp().vCard(ME + "@chat.example")).contains("Aidos"));
    }

    @Test
    public void textSharedFromAnotherAppIsSentToTheChosenChat() throws Exception {
        // A second account with a stored conversation gives the share list exactly one chat row.
        Accounts.Account dana = Servers.ACCOUNTS.add("100804", "secret-100804", "+77010000804");
        TestHost.storeConversation(dana.login(), "Dana", "Salem!");
        XMPPTCPConnection peer = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost("xmpp.messenger.example").setServiceName("xmpp.messenger.example")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        List<String> inbox = new CopyOnWriteArrayList<>();
        // The body of every message this peer receives is recorded.
        peer.addAsyncStanzaListener(m -> inbox.add(((Message) m).getBody()), StanzaTypeFilter.MESSAGE);
        peer.connect();
        peer.login(dana.login(), dana.password(), "vtalk");
        // The finally block disconnects the peer even when an assertion fails.
        try {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "look at this").setClass(app, MainActivity.class);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
            // A text share must show the resend bar above the chat list.
            assertEquals(View.VISIBLE, main.findViewById(R.id.resendLay).getVisibility());
            RecyclerView list = main.findViewById(R.id.recycler_view);
            TestHost.waitFor("the chat row", () -> list.getChildCount() == 1);
            list.getChildAt(0).performClick();
            // Setting up the chat started by the row click is what sends the shared text.
            Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup();

            TestHost.waitFor("the shared text at Dana", () -> inbox.contains("look at this"));
        } finally {
            peer.disconnect();
        }
    }

    @Test
    public void aboutShowsTheVersionAndWritesAnEmail() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version line must end with the build's VERSION_NAME.
        assertTrue(((TextView) about.findViewById(R.id.textView2)).getText().toString().endsWith(BuildConfig.VERSION_NAME));
        about.findViewById(R.id.button1).performClick();
        // The button starts a chooser; the email intent sits inside it as EXTRA_INTENT.
        Intent email = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        // The email body must include the user's login.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(ME));
    }

    @Test
    public void aChosenLanguageIsAppliedAndTheAppRestartsInIt() {
        ChooseLangActivity chooser = Robolectric.buildActivity(ChooseLangActivity.class).setup().get();
        ListView list = chooser.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        TextView kazakh = list.getChildAt(0).findViewById(R.id.textView);
        // The first language row is Kazakh; choosing it and confirming stores "kk".
        assertEquals("Қазақша", kazakh.getText().toString());
        kazakh.performClick();
        chooser.findViewById(R.id.button2).performClick();

        assertEquals("kk", PreferencesKt.getPreferences(app).getLang());
        // The chooser asks for a restart through the "restart" extra.
        assertTrue(shadowOf(chooser).getNextStartedActivity().getBooleanExtra("restart", false));
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // A newly built screen must show its title in the chosen language, which shows the locale
        // takes effect.
        assertEquals("Кері байланыс", form.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aChosenThemeIsStoredAndTheAppRestarts() {
        ThemeActivity chooser = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        ListView list = chooser.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        // The second theme row, once confirmed, must store theme 1.
        list.getChildAt(1).findViewById(R.id.textView).performClick();
        chooser.findViewById(R.id.button2).performClick();
        confirmDialog();

        assertEquals(1, CurrentState.Companion.getInstance(app).getTheme());
        assertTrue(shadowOf(chooser).getNextStartedActivity().getBooleanExtra("restart", false));
    }

    @Test
    public void aChosenChatBackgroundIsStored() {
        SelectBackgroundActivity chooser = Robolectric.buildActivity(SelectBackgroundActivity.class).setup().get();
        RecyclerView grid = chooser.findViewById(R.id.recyclerViewStickers);
        // measure(0, 0) is UNSPECIFIED in both directions. The 1000×1000 layout must create at
        // least three cells for getChildAt(2).
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        // Tapping the third cell must store a drawable background with this name and close the
        // chooser.
        grid.getChildAt(2).performClick();

        CurrentState state = CurrentState.Companion.getInstance(app);
        assertEquals(SelectBackgroundActivity.TYPE_DRAWABLE, state.getBackgroundType());
        assertEquals("back_pattern_1_draw", state.getBackgroundData());
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void aRefreshedPushTokenIsRegisteredOnTheServer() throws Exception {
        // The old registration map is kept so a change can be seen by reference.
        Map<String, Object> before = Servers.http().token(ME);
        Robolectric.buildService(GcmRegistrationService.class).create().get().onTokenRefresh();

        // != compares references, so any new map counts as a new registration.
        TestHost.waitFor("the token", () -> Servers.http().token(ME) != before);
        Map<String, Object> registration = Servers.http().token(ME);
        // The registration must record device "1", a token, and the app's current language.
        assertEquals("1", registration.get("device"));
        assertNotNull(registration.get("token"));
        assertEquals(PreferencesKt.getPreferences(app).getLang(), registration.get("lang"));
    }
}
