/*
 * Runs the app's call flows under Robolectric, with the test playing the remote party. Pushes the
 * call server sends to ME are turned into GcmListenerService.onMessageReceived calls on the main
 * looper. Pushes for any other user are queued in peerPushes, where pushTo waits for them and
 * consumes them. The peer talks back by POSTing call messages with Basic auth (sendAs, then post,
 * then call) and joins the WebRTC room through joinRoom. Activities the app starts are picked up
 * by start. A peer must be created with peer() before a test uses it, so that the server account
 * and the app's contact both exist.
 */
package kz.prilano.VTalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.appspot.apprtc.AppRTCClient;
import org.appspot.apprtc.WebSocketRTCClient;
import org.appspot.apprtc.util.LooperExecutor;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

import kz.prilano.VTalk.activity.chatmvp.ChatActivity;
import kz.prilano.VTalk.call.activity.CallActivity;
import kz.prilano.VTalk.call.activity.HistoryActivity;
import kz.prilano.VTalk.call.activity.HistoryAdapter;
import kz.prilano.VTalk.call.activity.ReceiveCallActivity;
import kz.prilano.VTalk.call.activity.SendCallActivity;
import kz.prilano.VTalk.call.activity.history.HistoryDetailsActivity;
import kz.prilano.call.activity.history.HistoryDetailsAdapter;
import kz.prilano.VTalk.gcm.GcmListenerService;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.call.call.CallManager;
import kz.prilano.call.call.NotificationApi;
import kz.prilano.call.model.HistoryItem;
import stubs.server.Servers;

/** Calls: the app is one party; the test plays the other through the call server and the room server. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * The app's own login; pushTo checks that every push a peer receives comes from it.
     */
    private static final String ME = "100931";
    /**
     * Values of the "type" field in call messages and pushes: sendAs writes them and pushTo
     * matches on them.
     */
    private static final String ASK = "2", REJECT = "3", PONG = "4", ACCEPT = "5", BUSY = "1";

    /**
     * A concurrent queue, because pushTo removes entries from it while iterating and the push
     * listener keeps adding to it.
     */
    private final ConcurrentLinkedQueue<Map<String, String>> peerPushes = new ConcurrentLinkedQueue<>();
    private Application app;

    /**
     * Runs before each test, so every test starts logged in as ME, with audio permissions granted
     * and the push route installed.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.registerUser(ME, "+77010000931");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.INTERNET);
        // Every media source the app plays reports a length of 60000 ms and no preparation delay,
        // so ringtones can play without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The GCM host: pushes for this app reach its GcmListenerService on the main thread; the others are the peer's.
        Servers.http().setCallListener(data -> {
            // A push whose to_user is not ME belongs to the peer side; it is only queued and never
            // reaches the app.
            if (!ME.equals(data.get("to_user"))) {
                peerPushes.add(data);
                return;
            }
            Bundle bundle = new Bundle();
            // Each push field becomes a string extra in the bundle the service receives.
            data.forEach(bundle::putString);
            // A fresh service is built for each push, and it runs only when the main looper is
            // idled.
            new Handler(Looper.getMainLooper()).post(() ->
                    Robolectric.buildService(GcmListenerService.class).create().get().onMessageReceived("gcm", bundle));
        });
    }

    @Test
    public void aCallFromTheChatMenuRingsThePeerWhoAcceptsAndBothTalkUntilHangUp() throws Exception {
        String peer = peer("100932");
        SendCallActivity sending = callFromChat(peer);
        assertEquals("Вызов...", text(sending, R.id.statusText));
        // The room id the app chose travels in the ASK push, and the peer needs it to join the
        // same room.
        String room = pushTo(peer, ASK).get("room_id");

        // PONG tells the app the peer is reachable, then ACCEPT ends the sending screen.
        send(peer, PONG, "");
        send(peer, ACCEPT, "");
        TestHost.waitFor("the accepted call", sending::isFinishing);
        // The peer's call screen is in the room first and offers; the app's answers and connects.
        joinRoom(room);
        CallActivity call = start(CallActivity.class);
        Thread.sleep(1100); // the duration counts in wall-clock time
        // Idling one second of looper time runs the timer that refreshes the duration, so after
        // the real 1.1 s wait it shows 00:01 or later.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(text(call, R.id.durationText).matches("00:0[1-9]"));
        // Another peer's call meanwhile is refused as busy; the call in progress stays the current one.
        CallManager calls = ((MyApp) app).getKodein().getTyped().instance(CallManager.class);
        String other = peer("100941");
        // Only a room id; this room is never joined, because the app answers BUSY.
        sendAs(other, ME, ASK, "r4");
        pushTo(other, BUSY);
        assertEquals(peer, calls.getCurrentNumber());

        // Ending the call finishes the screen at once and sends REJECT to the peer, which the next
        // line waits for.
        call.findViewById(R.id.callEndButton).performClick();
        assertTrue(call.isFinishing());
        pushTo(peer, REJECT);
        assertNull("the ended call is no longer current", calls.getCurrentNumber());
    }

    @Test
    public void anIncomingCallRingsAndTheSliderAcceptsIt() throws Exception {
        String peer = peer("100933");
        // The peer enters the room before the call rings, so it is the initiator and sends the
        // offer that the app answers.
        joinRoom("room100933");
        sendAs(peer, ME, ASK, "room100933");
        ReceiveCallActivity ringing = start(ReceiveCallActivity.class);
        // The app answers the ring with PONG before the user acts.
        pushTo(peer, PONG);

        slideToAccept(ringing);
        pushTo(peer, ACCEPT);
        CallActivity call = start(CallActivity.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Only the format is checked here, because no wall-clock time has passed.
        assertTrue(text(call, R.id.durationText).matches("\\d\\d:\\d\\d"));
    }

    @Test
    public void aRejectedOrBusyCallEndsTheCallersRingingScreen() throws Exception {
        String rejecting = peer("100934"), busy = peer("100935");
        // The rejected call is placed first, and its screen must finish before the second call
        // starts.
        SendCallActivity first = callFromChat(rejecting);
        pushTo(rejecting, ASK);
        send(rejecting, REJECT, "");
        TestHost.waitFor("the rejected call", first::isFinishing);

        SendCallActivity second = callFromChat(busy);
        pushTo(busy, ASK);
        send(busy, BUSY, "");
        // The busy status shows first; the screen finishes only after 5 s of looper time, which
        // the next line advances.
        TestHost.waitFor("the busy tone", () -> "Номер занят".equals(text(second, R.id.statusText)));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(second.isFinishing());
    }

    @Test
    public void anUnansweredCallIsStoredAsMissedAndShownInHistory() throws Exception {
        String peer = peer("100936"), earlier = peer("100937");
        SendCallActivity sending = callFromChat(peer);
        pushTo(peer, ASK);
        // With no PONG or ACCEPT, 20 s of looper time lets the ring time out.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals("Номер абонента недоступен", text(sending, R.id.statusText));
        // The peer's app fetches it at its next login.
        TestHost.waitFor("the missed call on the server", () -> get(peer, "/api/v1/scall/missed").contains(ME));

        // A call the app missed while away is fetched once it connects (VTalkConnection's onLogin).
        post(earlier, "/api/v1/scall/missed", new JSONObject().put("to_user", ME));
        ((MyApp) app).getKodein().getTyped().instance(CallManager.class).serviceConnected();
        // Opened after serviceConnected, so the missed call that was fetched can appear among the
        // entries.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // Polls the adapter until both entries appear: the unanswered outgoing call and the
        // earlier incoming missed one, with logins that include the chat.example domain.
        TestHost.waitFor("both calls in the history", () -> {
            String users = "";
            for (HistoryItem item : ((HistoryAdapter) ((RecyclerView) history.findViewById(R.id.recyclerView)).getAdapter()).getItems())
                users += item.getUser() + " " + item.getDirection() + ";";
            return users.contains(peer + "@chat.example outgoing") && users.contains(earlier + "@chat.example incoming");
        });
        RecyclerView rows = history.findViewById(R.id.recyclerView);
        // Idles the main looper so the rows are bound and their views can be searched.
        shadowOf(Looper.getMainLooper()).idle();
        // Opens the details of the row whose shown name is the earlier caller's contact name.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (("Peer " + earlier).equals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString()))
                rows.getChildAt(i).findViewById(R.id.details).performClick();
        HistoryDetailsActivity details = start(HistoryDetailsActivity.class);
        assertEquals("Peer " + earlier, text(details, R.id.nameText));
        List<HistoryItem> calls = ((HistoryDetailsAdapter) ((RecyclerView) details.findViewById(R.id.recyclerView)).getAdapter()).getItems();
        // The details list only the calls with this one contact, and there is exactly one.
        assertEquals(1, calls.size());
        assertEquals(CallDirection.incoming, calls.get(0).getDirection());
    }

    @Test
    public void aBusyLineAnswersBusyAndTheNotificationRejects() throws Exception {
        String first = peer("100938"), second = peer("100939"), third = peer("100940");
        sendAs(first, ME, ASK, "r1");
        ReceiveCallActivity ringing = start(ReceiveCallActivity.class);
        // The phone's own line goes off-hook: the ringing call is refused as busy, and so is the next.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Sent after the state change, so the app reads the phone as off-hook when it handles the
        // broadcast.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        pushTo(first, BUSY);
        TestHost.waitFor("the closed call screen", ringing::isFinishing);
        sendAs(second, ME, ASK, "r2");
        // While the phone line is still off-hook, a new call is answered BUSY as well.
        pushTo(second, BUSY);

        // Back to idle, so the third call rings normally.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        sendAs(third, ME, ASK, "r3");
        ReceiveCallActivity again = start(ReceiveCallActivity.class);
        // Finds the notification action titled for rejection and fires its PendingIntent, as a tap
        // on it would.
        for (Notification.Action action : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationApi.INSTANCE.getID_CALL()).actions)
            if ("Отклонить".contentEquals(action.title)) action.actionIntent.send();
        pushTo(third, REJECT);
        TestHost.waitFor("the closed call screen", again::isFinishing);
    }

    // --- the peer's side

    private String peer(String login) {
        // Registers the peer on the server with password "secret-" plus the login, which call()
        // reuses. The phone number is built from the login, for example "100932" gives "+7701000"
        // + "0932" = "+77010000932".
        Servers.ACCOUNTS.add(login, "secret-" + login, "+7701000" + login.substring(2));
        ContactManager contacts = ContactManagerKt.getContactManagerOf(app);
        // The contact, named "Peer " plus the login, is added only once, so peer() can be called
        // again for the same login.
        if (contacts.getContactItem(login + "@chat.example") == null)
            contacts.addContact(login + "@chat.example", "Peer " + login, null, true, "+7701000" + login.substring(2), 1);
        return login;
    }

    /** The call message the server pushed to the peer, waited for. */
    private Map<String, String> pushTo(String peer, String type) throws Exception {
        // A one-element array, so the polling lambda can hand its match back.
        Map<String, String>[] found = new Map[1];
        TestHost.waitFor("a push of type " + type + " to " + peer, () -> {
            for (Map<String, String> m : peerPushes)
                if (peer.equals(m.get("to_user")) && type.equals(m.get("type")) && peerPushes.remove(m)) {
                    found[0] = m;
                    return true;
                }
            return false;
        });
        assertEquals(ME, found[0].get("from_user"));
        return found[0];
    }

    private void send(String peer, String type, String room) throws Exception {
        sendAs(peer, ME, type, room);
    }

    /** POSTs a call message as the peer's app does. */
    private static void sendAs(String from, String to, String type, String room) throws Exception {
        // Every call message carries valid_time "20" and the sender's display name "Peer " plus
        // the login.
        post(from, "/api/v1/scall/call", new JSONObject().put("room_id", room).put("to_user", to).put("type", type)
                .put("valid_time", "20").put("from", "Peer " + from));
    }

    private static void post(String user, String path, JSONObject body) throws Exception {
        // Any reply that does not contain "success" fails the test.
        assertTrue(call(user, new Request.Builder().url("http://call-server.example:8000" + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))).contains("success"));
    }

    /**
     * Checked exceptions are wrapped in an AssertionError, so get can be called inside a waitFor
     * condition.
     */
    private static String get(String user, String path) {
        try {
            return call(user, new Request.Builder().url("http://call-server.example:8000" + path));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A request with the user's Basic auth, as the user's app makes it. */
    private static String call(String user, Request.Builder request) throws Exception {
        // Uses the same password that peer() registered for this user.
        request.header("Authorization", Credentials.basic(user, "secret-" + user));
        // The body is read to a string before try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    /** The peer's call screen in the room: it offers when first, answers an offer when second. */
    private static void joinRoom(String room) {
        // A one-element array, so the callbacks can reach the client they belong to.
        WebSocketRTCClient[] client = new WebSocketRTCClient[1];
        client[0] = new WebSocketRTCClient(new AppRTCClient.SignalingEvents() {
            public void onConnectedToRoom(AppRTCClient.SignalingParameters params) {
                // The first party in the room is the initiator and offers; the second answers.
                // "v=0" is the only SDP content sent.
                if (params.initiator) client[0].sendOfferSdp(new SessionDescription(SessionDescription.Type.OFFER, "v=0"));
                else client[0].sendAnswerSdp(new SessionDescription(SessionDescription.Type.ANSWER, "v=0"));
            }

            // An initiator that offered earlier still answers if an offer arrives from the other
            // side.
            public void onRemoteDescription(SessionDescription sdp) {
                if (sdp.type == SessionDescription.Type.OFFER)
                    client[0].sendAnswerSdp(new SessionDescription(SessionDescription.Type.ANSWER, "v=0"));
            }

            // ICE and channel events are ignored; the tests need only the offer and answer
            // exchange.
            public void onRemoteIceCandidate(IceCandidate candidate) {
            }

            public void onRemoteIceCandidatesRemoved(IceCandidate[] candidates) {
            }

            public void onChannelClose() {
            }

            public void onChannelError(String description) {
            }
        }, new LooperExecutor());
        // Not a loopback connection, so the peer really joins the named room on the room server.
        client[0].connectToRoom(new AppRTCClient.RoomConnectionParameters("https://calls.example", room, false));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // --- the host's side

    private SendCallActivity callFromChat(String peer) throws Exception {
        // Opens the chat with the peer; its call menu item starts the sending screen.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("user", peer + "@chat.example")).setup();
        shadowOf(chat.get()).clickMenuItem(R.id.call);
        SendCallActivity sending = start(SendCallActivity.class);
        // The chat is torn down, so the call screen is the only activity left open.
        chat.pause().stop().destroy();
        return sending;
    }

    /** Waits for the app to start an activity of this type and creates it. */
    private <T extends Activity> T start(Class<T> type) throws Exception {
        Intent[] next = new Intent[1];
        // Started intents of any other type are taken off the queue and dropped while polling, so
        // a later start for one of them would not see it.
        TestHost.waitFor("the start of " + type.getSimpleName(), () -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(type.getName())) next[0] = i;
            return next[0] != null;
        });
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /**
     * One drag of the knob from x=500 to x=1000 at y=10, with every event given the same
     * timestamp.
     */
    private static void slideToAccept(ReceiveCallActivity activity) {
        android.view.View knob = activity.findViewById(R.id.touchImage);
        long t = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 10, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1000, 10, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1000, 10, 0));
    }

    /**
     * Fails with a ClassCastException if the view with this id is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
