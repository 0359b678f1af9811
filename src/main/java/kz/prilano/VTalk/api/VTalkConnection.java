/*
 * Singleton that owns the app's Smack XMPP session and carries most of its server traffic:
 * phone-and-code registration, login, address-book and roster sync, vCards, group commands, chat
 * messages, receipts, read marks and presence. Callers get the instance with getInstance, and most
 * public methods first call connectAuth, which pings the server, shuts down a dead socket, then
 * reconnects and logs in before doing any work. Incoming stanzas arrive through the listeners
 * registered in createXMPPConnection and become DataHelper and ContactManager updates, Android
 * broadcasts and EventBus events. Auth IQ replies are handled on a new thread in receiveIQ, and
 * each login runs onLogin, which pulls offline messages, resends rejected ones and refreshes
 * contacts. News, feedback, bans and GCM registration go through ServerApiKt instead of XMPP, and
 * call signalling goes through NetRepo.
 */
package kz.prilano.VTalk.api;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.github.salomonbrys.kodein.TKodein;
import com.google.android.gms.iid.InstanceID;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import kz.prilano.VTalk.CallMessageType;
import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.MyApp;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.RefreshContactsState;
import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.activity.registration.events.RegCodeEvent;
import kz.prilano.VTalk.activity.registration.events.RegPhoneEvent;
import kz.prilano.VTalk.api.database.DataHelper;
import kz.prilano.VTalk.call.ConstKt;
import kz.prilano.VTalk.core.AddressBookItem;
import kz.prilano.VTalk.core.Ban.BanUserEvent;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.ContactItemBitmap;
import kz.prilano.VTalk.core.Events.ConnectionConflictEvent;
import kz.prilano.VTalk.core.Events.ConnectionStatusEvent;
import kz.prilano.VTalk.core.Events.GroupEvent;
import kz.prilano.VTalk.core.Events.GroupEventKt;
import kz.prilano.VTalk.core.Events.LoadUserEvent;
import kz.prilano.VTalk.core.Events.UserRefreshedEvent;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.core.NotificationActionReceiver;
import kz.prilano.VTalk.core.PhoneBook;
import kz.prilano.VTalk.core.RSS.NewsLoadedEvent;
import kz.prilano.VTalk.core.RSS.NewsUpdatedEvent;
import kz.prilano.VTalk.core.SimpleVCard;
import kz.prilano.VTalk.gcm.GcmMessage;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.CurrentState;
import kz.prilano.VTalk.repo.Share;
import kz.prilano.VTalk.repo.ShareKt;
import kz.prilano.VTalk.service.XMPPService;
import kz.prilano.VTalk.utils.SimpleUtilsKt;
import kz.prilano.VTalk.utils.Utils;
import kz.prilano.VTalk.xmpp.ControlExt;
import kz.prilano.VTalk.xmpp.CustomDebugger;
import kz.prilano.VTalk.xmpp.CustomXMPPConnection;
import kz.prilano.VTalk.xmpp.DefaultConnectionListener;
import kz.prilano.VTalk.xmpp.DefaultRosterListener;
import kz.prilano.VTalk.xmpp.GroupExt;
import kz.prilano.VTalk.xmpp.MessageControlExt;
import kz.prilano.VTalk.xmpp.MyReconnectionManager;
import kz.prilano.VTalk.xmpp.OfflineSendExt;
import kz.prilano.VTalk.xmpp.iq.AuthExt;
import kz.prilano.VTalk.xmpp.iq.DataBean;
import kz.prilano.VTalk.xmpp.iq.ResponseParser;
import kz.prilano.call.call.CallManager;
import kz.prilano.call.call.model.CallMessage;
import kz.prilano.call.repository.NetRepo;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.debugger.ReflectionDebuggerFactory;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Implements Constants so that PACKET_TIMEOUT, APP_VTALK, APP_ITYS and APP_RUTA can be used here
 * without qualification.
 */
public class VTalkConnection implements Constants {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * The one shared instance, created lazily under the class lock in getInstance and never
     * cleared.
     */
    private static VTalkConnection vTalkConnection;
    /**
     * Replaced whenever destroyXMPPConnection and createXMPPConnection run, during registration
     * and after new credentials arrive. Every method reads this field at call time, so it always
     * acts on the latest connection. Listeners and managers bound to the old object are dropped
     * along with it.
     */
    private CustomXMPPConnection xmppConnection;
    /**
     * Held so that addPresenceListener can remove the previous roster listener before it adds a
     * new one. Without that, every login would add one more listener and every presence change
     * would be broadcast several times.
     */
    private RosterListener rosterListener;
    /**
     * Held for the same reason as rosterListener, so that addSubscribeListener can unregister the
     * old subscription handler before it registers a new one.
     */
    private StanzaListener subscribeListener;
    private Share share = ShareKt.getShare();

    private DataHelper dataHelper;
    private ContactManager contactManager;
    private FileTransferManager fileTransferManager;
    private CallManager callManager;
    private MessageReceiver messageReceiver;
    private CurrentState currentState;
    private Preferences preferences;

    /**
     * Snapshot of the device address book taken by the last iqGetPhoneBook. iqReceivePhonebook
     * matches the server's reply against it. While it is still null, a phone-book reply adds no
     * contacts.
     */
    private ArrayList<AddressBookItem> addressBookItems;
    /**
     * Time of the last notification, in Utils.getUnixTime units. sendNotification uses it to mute
     * sound, vibration and lights during bursts.
     */
    private long lastNotificationTime;
    private Context context;
    /**
     * Once set it is never reset, so a bad-auth login posts ConnectionConflictEvent at most once
     * for the life of the singleton.
     */
    private boolean badAuth;
    private NetRepo netRepo;

    /**
     * Exists only while at least one status listener is registered. It polls isVTalkConnected and
     * posts the result on EventBus.
     */
    private Timer connectionStatusTimer;
    /**
     * Reference count of addConnectionStatusListener calls that have not yet been matched by
     * removeConnectionStatusListener. It is kept at zero or above.
     */
    int connectionStatusListenerCount = 0;

    /**
     * Builds the connection object but does not open it. The socket is opened lazily by
     * connectAuth or connectAnon on the first call that needs it.
     */
    private VTalkConnection(Context context) {
        this.context = context;
        init();
        createXMPPConnection();
    }

    /**
     * Passes the application context on, so the singleton never keeps the caller's Activity or
     * Service alive. Later calls ignore their context argument.
     */
    public static synchronized VTalkConnection getInstance(Context context) {
        if (vTalkConnection == null) {
            vTalkConnection = new VTalkConnection(context.getApplicationContext());
        }
        return vTalkConnection;
    }

    /**
     * Pulls NetRepo and CallManager from Kodein and the rest from their own singletons, then sets
     * the launcher badge to the stored unread count. The stanza listeners call this again on every
     * incoming message and receipt, so these fields follow whatever CurrentState returns at that
     * moment and the badge is refreshed each time.
     */
    private void init() {
        TKodein kodein = ((MyApp)context.getApplicationContext()).getKodein().getTyped();
        netRepo = kodein.instance(NetRepo.class);
        callManager = kodein.instance(CallManager.class);

        currentState = CurrentState.Companion.getInstance(context);
        dataHelper = currentState.getDataHelper();
        contactManager = currentState.getContactManager();
        fileTransferManager = FileTransferManager.getInstance(context);
        messageReceiver = MessageReceiver.getInstance(this);
        preferences = PreferencesKt.getPreferences(context);

        Utils.setBadge(context.getApplicationContext(), contactManager.getNewMessagesCount());
    }

    public FileTransferManager getFileTransferManager() {
        return fileTransferManager;
    }

    /**
     * Builds a fresh connection with compression on and TLS required, then registers every stanza
     * listener on that object. It must run again after each destroyXMPPConnection; otherwise
     * xmppConnection stays null and any later call that uses it fails.
     */
    private void createXMPPConnection() {
        ReflectionDebuggerFactory.setDebuggerClass(CustomDebugger.class);
        XMPPTCPConnectionConfiguration.Builder cnfb = XMPPTCPConnectionConfiguration.builder()
                .setHost("xmpp.messenger.example").setServiceName("xmpp.messenger.example").setDebuggerEnabled(true)
                .setCompressionEnabled(true)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        XMPPTCPConnectionConfiguration connectionConfiguration = cnfb.build();
        Log.i(TAG, "set param to to domain xmpp.messenger.example address xmpp.messenger.example");
        xmppConnection = new CustomXMPPConnection(connectionConfiguration);
        // Synchronous requests such as vCard loads may block for up to PACKET_TIMEOUT ms.
        xmppConnection.setPacketReplyTimeout(PACKET_TIMEOUT);

        //reconnect
        ReconnectionManager rm = ReconnectionManager.getInstanceFor(xmppConnection);
        // Smack's built-in reconnection is turned off. MyReconnectionManager, added next, is given
        // both the connection and this object to drive reconnects itself.
        rm.disableAutomaticReconnection();
        xmppConnection.addConnectionListener(
                new MyReconnectionManager(xmppConnection, this)
        );

        // Anonymous listener added after the reconnection manager; it reacts to reconnects and
        // error closes.
        xmppConnection.addConnectionListener(new DefaultConnectionListener() {
            @Override
            public void reconnectionSuccessful() {
                // A reconnect restores the socket but not this class's setup, so onLogin runs
                // again to re-add roster listeners, fetch offline messages and resend rejected
                // ones.
                super.reconnectionSuccessful();
                onLogin();
            }
            @Override
            public void connectionClosedOnError(Exception ex) {
                Log.w(TAG, "connectionClosedOnError: " + ex.getMessage());
                // A read timeout is an expected network drop, so its stack trace is skipped. Every
                // other error, or one with no message, is printed.
                if (ex.getMessage() == null || !ex.getMessage().contains("recvfrom failed: ETIMEDOUT (Connection timed out)"))
                    ex.printStackTrace();
                // An error message containing "conflict" is posted as a sticky
                // ConnectionConflictEvent, so a screen that subscribes later still receives it.
                if (ex.getMessage() != null && ex.getMessage().contains("conflict")) {
                    EventBus.getDefault().postSticky(new ConnectionConflictEvent());
                }
            }
        });

        //receive iq
        xmppConnection.addSyncStanzaListener(packet -> {
            // Receives only stanzas of type AuthExt. The child XML arrives compressed and is
            // decompressed with Utils.decompressIq before ResponseParser reads its type, request
            // type, error text and data beans.
            final org.jivesoftware.smack.packet.IQ iq = (org.jivesoftware.smack.packet.IQ) packet;
            final String strResponse = Utils.decompressIq(iq.getChildElementXML().toString());
            Log.i(TAG, "receive iq " + strResponse);
            final ResponseParser responseParser = new ResponseParser();
            responseParser.parse(strResponse);
            // Returns right away, because receiveIQ hands the real work to a new thread.
            receiveIQ(responseParser);
        }, new StanzaTypeFilter(AuthExt.class));

        //message
        xmppConnection.addSyncStanzaListener(packet -> {
            // Refreshes the cached managers and badge first, then passes every message stanza to
            // MessageReceiver. Chat-state and msg:ctrl stanzas are messages too, so they also go
            // through here as well as through their own listeners below.
            init();
            Message message = (Message) packet;
            messageReceiver.receiveXmpp(message);
        }, StanzaTypeFilter.MESSAGE);

        //receive chatstate
        xmppConnection.addSyncStanzaListener(packet -> {
            // Stanzas that carry an error are ignored. For the rest, the chat state is read from
            // the extension and broadcast together with the sender's bare user, taken from
            // getUserXMPP.
            if (packet.getError() == null) {
                // The StanzaExtensionFilter guarantees the extension is present, so this cast and
                // the getChatState call below rely on that filter.
                ChatStateExtension chatStateExtension = (ChatStateExtension) packet.getExtension(ChatStateExtension.NAMESPACE);
                Log.i(TAG, "chat state " + chatStateExtension.getChatState().name());
                String user = Utils.getUserXMPP(packet.getFrom());
                Intent intent = new Intent("kz.prilano.VTalk.onReceiveChatState");
                intent.putExtra("user", user);
                intent.putExtra("chatState", chatStateExtension.getChatState());
                context.sendBroadcast(intent);
            }
        }, new StanzaExtensionFilter(ChatStateExtension.NAMESPACE));

        //receive msg:ctrl
        xmppConnection.addSyncStanzaListener(packet -> {
            if (packet.getError() == null) {
                // Only the "read" state is handled. Any other state in a urn:xmpp:msg:ctrl
                // extension falls through the switch with no effect.
                MessageControlExt messageControlExt = (MessageControlExt) packet.getExtension("urn:xmpp:msg:ctrl");
                String user = Utils.getUserXMPP(packet.getFrom());
                int userId = contactManager.getUserId(user);
                switch (messageControlExt.getState()) {
                    case "read":
                        // Writes status 6 for the referenced packet id to the database, then
                        // broadcasts it with msg_type 3 so open chat screens can update that one
                        // message.
                        dataHelper.setMessageStatus(messageControlExt.getId(), userId, 6);
                        Intent intentMessageRead = createChatBroadcast(3, user);
                        intentMessageRead.putExtra("packetId", messageControlExt.getId());
                        intentMessageRead.putExtra("msgStatus", 6);
                        context.sendBroadcast(intentMessageRead);
                        break;
                }
            }
        }, new StanzaExtensionFilter("urn:xmpp:msg:ctrl"));

        // Answer delivery receipt requests automatically and track received receipts
        final DeliveryReceiptManager dm = DeliveryReceiptManager.getInstanceFor(xmppConnection);
        // The always mode makes Smack answer every incoming receipt request on its own. The
        // listener below only tracks receipts that come back for messages sent from here.
        dm.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        dm.addReceiptReceivedListener((fromJid, toJid, receiptId, receipt) -> {
            // An error receipt is logged and dropped, and the message status is left unchanged.
            if (receipt.getError() != null) {
                Log.e(TAG, "server return delivery receipt error: " + receipt.getError().getCondition().toString());
                return;
            }
            // Refreshes the managers first, because the status update below depends on
            // contactManager and dataHelper.
            init();
            String user = Utils.getUserXMPP(fromJid);
            // Receipts from users not in the contact list are logged and ignored, because
            // getUserId would have no row to update.
            if (contactManager.isContactExists(user)) {
                dataHelper.setMessageStatus(receiptId, contactManager.getUserId(user), 4);
                ChatItem chatItem = contactManager.getUserLastChat(contactManager.getUserId(user));
                // The cached last chat is updated only when it is the very message this receipt
                // refers to. Example: receipt id "a1" while the last chat holds "b2" leaves the
                // cache alone and only the database row for "a1" changes to status 4.
                if ((chatItem != null) && (chatItem.getPacketId() != null) && (chatItem.getPacketId().equals(receiptId))) {
                    chatItem.setMessageStatus(4);
                    contactManager.setUserLastChat(user, chatItem);
                }
                Intent intentReceiptReceived = createChatBroadcast(3, user);
                intentReceiptReceived.putExtra("packetId", receiptId);
                intentReceiptReceived.putExtra("msgStatus", 4);
                context.sendBroadcast(intentReceiptReceived);
            } else {
                Log.w(TAG, "Confirmation user not found");
            }
        });
    }
    
    /**
     * Dispatches a parsed auth reply by its type. Types 102 and 104 finish the phone and code
     * steps, 106 delivers phone-book matches, 108 is ignored, and 5 is an error handled as the
     * comment below describes.
     */
    private void receiveIQ(ResponseParser responseParser) {
        Log.i(TAG, "receiveIQ type " + responseParser.getType());
        // The work runs on a new thread per reply, because cases such as 104 and 106 call
        // connectAuth, ping the server and load vCards synchronously. Those calls would otherwise
        // block Smack's listener thread while it is waiting on replies to them.
        Thread thread = new Thread(() -> {
            switch (responseParser.getType()) {
                // Phone step succeeded: task 19 is broadcast as successful and RegPhoneEvent(0) is
                // posted.
                case 102:
                    sendRegisterBroadcast(19, true, null);
                    EventBus.getDefault().post(new RegPhoneEvent(0));
                    break;
                // Type 5 is routed by the request that caused it: 101 fails the phone step (task
                // 19), 103 fails the code step (task 20), and 106 refreshes the contact list and
                // fails the contact refresh.
                // Any other request type under 5 is logged and otherwise ignored.
                case 5:
                    String error1 = responseParser.getErrorStr();
                    Log.e(TAG, error1);
                    switch (responseParser.getRequestType()) {
                        case 101:
                            sendRegisterBroadcast(19, false, error1);
                            EventBus.getDefault().post(new RegPhoneEvent(2));
                            break;
                        case 103:
                            sendRegisterBroadcast(20, false, error1);
                            EventBus.getDefault().post(new RegCodeEvent(2));
                            break;
                        case 106:
                            sendContactsBroadcast();
                            sendRefreshContactsBroadcast(false);
                            break;
                    }
                    break;
                // Code step succeeded. The reply carries the permanent XMPP login and password;
                // they are stored and the local connection user is created before anything else
                // happens.
                case 104:
                    String name = responseParser.getXmppLogin();
                    String pass = responseParser.getPass();
                    preferences.setConnectionCredentials(name, pass);
                    contactManager.createConnectionUser(Utils.attachDomain(name));
                    sendRegisterBroadcast(20, true, null);
                    EventBus.getDefault().post(new RegCodeEvent(0));
                    // The current connection is still logged in anonymously from connectAnon, and
                    // connectAuth would see it as connected and authenticated and skip the login.
                    // Rebuilding the connection forces a real login with the stored credentials.
                    destroyXMPPConnection();
                    createXMPPConnection();
                    // On a successful login, the VTalk build generates a crypt key, then the
                    // address book is scanned and groups are refreshed through XMPPService.
                    if (!connectAuth()) {
                        Log.e(TAG, "Not connected, receiveIQ aborted!");
                    } else {
                        if (Utils.getBuildType() == APP_VTALK)
                            currentState.getCryptHelper().generateKey();
                        XMPPService.scanBook(context);
                        XMPPService.refreshGroups(context, false);
                    }
                    // The registered flag is set even when the login above failed, so registration
                    // counts as done as soon as credentials arrive.
                    preferences.setRegistered(true);
                    break;
                // Type 108 is accepted and deliberately does nothing, so it does not fall into the
                // failure handling of the default case.
                case 108:
                    break;
                // Phone-book reply. Matched contacts are added first, then the roster is brought
                // in line and vCards are loaded, and only then do receivers hear about contacts
                // and a successful refresh. A receiver reacting to the success broadcast therefore
                // already sees the new names and avatars.
                case 106:
                    ArrayList<DataBean> dataBeans = responseParser.getDataBeans();
                    iqReceivePhonebook(dataBeans);
                    syncRoster();
                    vCardLoadContactsData();
                    sendContactsBroadcast();
                    // Records the scan time that onLogin compares against to decide whether
                    // another automatic scan is due.
                    currentState.setLastScanBook(Utils.getUnixTime());
                    sendRefreshContactsBroadcast(true);
                    break;
                // Any unrecognised type is treated as a failure of both registration steps, with
                // RegPhoneEvent(2) and RegCodeEvent(2), and the contacts broadcast is sent as
                // well, so every waiting screen is released.
                default:
                    Log.i(TAG, "unknown type " + responseParser.getType());
                    String error = responseParser.getErrorStr();
                    Log.e(TAG, error);
                    sendRegisterBroadcast(19, false, error);
                    EventBus.getDefault().post(new RegPhoneEvent(2));
                    sendRegisterBroadcast(20, false, error);
                    EventBus.getDefault().post(new RegCodeEvent(2));
                    sendContactsBroadcast();
                    break;
            }
        });
        thread.start();
    }

    /**
     * Does nothing when the target contact is unknown. The message status is moved to 3 before
     * sending, 5 after sendStanza returns, and 2 if anything throws. Example: a broken socket
     * during sendStanza leaves the message at status 2, the state that sendRejectedMessages later
     * picks up from the database.
     */
    private void sendMessageXmpp(ChatItem chatItem) {
        ContactItem contactItem = contactManager.getContactItem(chatItem.getContactToId());
        if (contactItem != null) {
            String user = contactItem.getUser();
            // Reports status 3 before any network I/O, so the chat screen shows the message as in
            // flight at once.
            sendChatBroadcast(chatItem.getPacketId(), user, 3);
            //sending xmpp message
            String packetId = chatItem.getPacketId();
            Log.i(TAG, "sendText message: " + chatItem.getMessageText() + " packetId: " + packetId);
            String data = chatItem.getMessageText();
            Message newMessage;
            try {
                newMessage = new Message(user, Message.Type.chat);
                newMessage.setBody(data);
                newMessage.setStanzaId(packetId);
                // A reply is linked to its original only by the original's packet id, sent in a
                // ControlExt marked "reply".
                if (chatItem.getReplyChatItem() != null)
                    newMessage.addExtension(new ControlExt(chatItem.getReplyChatItem().getPacketId(), "reply"));
                // The extensions depend on the contact's user type. Type 1 asks for a delivery
                // receipt and sends an active chat state; types 2, 3 and 5 add a plain "groupChat"
                // GroupExt; type 4 adds one with the broadcast flag set. Any other type gets none
                // of these.
                switch (contactItem.getUserType()) {
                    case 1:
                        newMessage.addExtension(new DeliveryReceiptRequest());
                        newMessage.addExtension(new ChatStateExtension(ChatState.active));
                        break;
                    case 2:
                    case 3:   
                    case 5:
                        GroupExt groupExt = new GroupExt("groupChat");
                        newMessage.addExtension(groupExt);
                        break;
                    case 4:
                        GroupExt groupExtBC = new GroupExt("groupChat", true);
                        newMessage.addExtension(groupExtBC);
                        break;
                }
                xmppConnection.sendStanza(newMessage);
                // Status 5 only means the stanza was handed to the socket without error. Delivery
                // is confirmed later by a receipt, which sets status 4.
                sendChatBroadcast(chatItem.getPacketId(), user, 5);
                //if user is offline, resend the message marked for offline delivery
                if (contactItem.getUserType() == 1) {
                    // Only type 1 contacts are pinged, on their "vtalk" resource, which blocks for
                    // up to 20 s when they are unreachable. If they do not answer, a second copy
                    // with the same stanza id, a receipt request and OfflineSendExt is sent. That
                    // copy has no chat state.
                    boolean pingSucc = pingUser(user + "/vtalk");
                    if (!pingSucc) {
                        newMessage = new Message(user, Message.Type.chat);
                        newMessage.setBody(data);
                        newMessage.setStanzaId(packetId);
                        newMessage.addExtension(new DeliveryReceiptRequest());
                        newMessage.addExtension(new OfflineSendExt());
                        if (chatItem.getReplyChatItem() != null)
                            newMessage.addExtension(new ControlExt(chatItem.getReplyChatItem().getPacketId(), "reply"));
                        xmppConnection.sendStanza(newMessage);
                    }
                }
            } catch (Exception ex) {
                // Any failure, including one in building the message, is recorded as status 2
                // against the same packet id.
                sendChatBroadcast(chatItem.getPacketId(), user, 2);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Public entry point. It connects and logs in first. If that fails, the message is marked with
     * status 2 right away so the chat screen can show it as failed.
     */
    public void sendMessage(ChatItem chatItem) {
        if (connectAuth()) {
            sendMessageXmpp(chatItem);
        } else {
            Log.e(TAG, "Not connected, sendMessage aborted!");
            sendChatBroadcast(chatItem.getPacketId(), contactManager.getUser(chatItem.getContactToId()),
                    2);
        }
    }

    /**
     * Resends every message DataHelper reports as rejected, without checking the connection first.
     * It relies on being called from onLogin, which only runs when the session is authenticated.
     */
    private void sendRejectedMessages() {
        List<ChatItem> chatItemList = dataHelper.getRejectedMessages();
        Log.i(TAG, "sendRejectedMessages, count " + chatItemList.size());
        for (ChatItem chatItem : chatItemList) {
            sendMessageXmpp(chatItem);
        }
    }

    /**
     * The task number tells receivers which registration step the result belongs to: 19 for the
     * phone step and 20 for the code step, as used throughout this class. msg_text is null on
     * success.
     */
    private void sendRegisterBroadcast(int task, boolean loginStatus, String strError) {
        Intent intent = new Intent("kz.prilano.VTalk.onReceiveRegister");
        intent.putExtra("loginStatus", loginStatus);
        intent.putExtra("msg_text", strError);
        intent.putExtra("task", task);
        context.sendBroadcast(intent);
    }

    private void sendContactsBroadcast() {
        Intent intent = new Intent("kz.prilano.VTalk.onReceiveContacts");
        context.sendBroadcast(intent);
    }

    private void sendUserDataBroadcast() {
        Intent intent = new Intent("kz.prilano.VTalk.onReceiveUserData");
        context.sendBroadcast(intent);
    }

    /**
     * Sets the shared RefreshContactsState before broadcasting. This is also what ends the process
     * state that iqGetPhoneBook checks, so every path out of a phone-book request has to pass
     * through here or no further request can start.
     */
    private void sendRefreshContactsBroadcast(boolean succ) {
        if (succ)
            RefreshContactsState.INSTANCE.setState(RefreshContactsState.StateEnum.success);
        else
            RefreshContactsState.INSTANCE.setState(RefreshContactsState.StateEnum.fail);
        Intent intent = new Intent("kz.prilano.VTalk.onReceiveRefreshContacts");
        context.sendBroadcast(intent);
    }

    /**
     * Broadcasts a presence refresh for one user, on the same action that the roster listener
     * uses.
     */
    public void sendRefreshContactBroadcast(String user) {
        Intent intent = new Intent("kz.prilano.VTalk.onReceivePresence");
        intent.putExtra("user", user);
        context.sendBroadcast(intent);
    }

    /**
     * Synchronized, so concurrent callers take turns instead of opening parallel sockets.
     * isConnected pings the server and shuts the socket down if the ping fails, so a half-dead
     * connection is rebuilt here. The return value reflects the state after both attempts, and no
     * exception leaves this method.
     */
    public synchronized boolean connectAuth() {
        if (!isConnected())
            connectXMPP();
        if (xmppConnection.isConnected() && (!isAuthenticated()))
            loginXMPP();
        return (xmppConnection.isConnected() && isAuthenticated());
    }

    /**
     * Like connectAuth, but logs in anonymously for registration. If the session is already
     * connected and authenticated, including after a full login, it returns true without touching
     * anything. Exceptions are printed and turn into false.
     */
    synchronized boolean connectAnon() {
        boolean bRet = true;
        if (!isConnected() || !isAuthenticated()) {
            try {
                if (!isConnected())
                    connectXMPP();
                if (xmppConnection.isConnected() && (!isAuthenticated())) {
                    loginXMPPAnonymously();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (!(xmppConnection.isConnected() && isAuthenticated()))
                bRet = false;
        }
        return bRet;
    }

    /**
     * Connection errors are only printed. Callers learn the result by checking isConnected on the
     * connection afterwards.
     */
    private void connectXMPP() {
        try {
            Log.i(TAG, "connecting to domain xmpp.messenger.example address xmpp.messenger.example");
            xmppConnection.connect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Post-login setup, shared by loginXMPP and reconnectionSuccessful. The order matters: roster
     * listeners go in before offline messages are pulled, and rejected messages are resent before
     * presence and contact checks.
     */
    private void onLogin() {
        if (isAuthenticated()) {
            Log.i(TAG, "authenticated");
            addConnectionListeners();
            iqGetOffline();
            sendRejectedMessages();
            // A stored custom status is re-sent after each login, because the server does not keep
            // it across sessions. An empty status sends nothing.
            if (preferences.getStatus().length() > 0)
                setStatusXMPP(preferences.getStatus());
            checkContacts();
            long now = Utils.getUnixTime();
            // Scans the phone book again only when at least 86400000 Utils.getUnixTime units have
            // passed since the last successful scan. Example: with a last scan at 1000 and now at
            // 86401000, the difference equals the threshold and a scan starts.
            if (now - currentState.getLastScanBook() >= 86400000L)
                XMPPService.scanBook(context);
            XMPPService.registerGcm(context);
            // Runs the one-off vCard rewrite until it succeeds once. That method sets the migrated
            // flag only after the write, so a failed attempt is retried on the next login.
            if (!preferences.isMigrated()) {
                singleTimeRefreshUserData();
            }
            // Called last, so CallManager is told about the connection only after the XMPP session
            // is fully set up.
            callManager.serviceConnected();
        }
    }

    /**
     * Logs in on the "vtalk" resource, the same resource pingUser targets. onLogin runs only when
     * login does not throw.
     */
    private void loginXMPP() {
        try {
            xmppConnection.login(preferences.getConnectionLogin(),
                    preferences.getConnectionPassword(), "vtalk");
            onLogin();
        } catch (Exception ex) {
            // Only failures whose message mentions bad-auth are reported as a conflict; any other
            // login error is just printed.
            if (ex.getMessage() != null && ex.getMessage().contains("bad-auth")) {
                reportBadAuth();
            }
            ex.printStackTrace();
        }
    }

    /**
     * Posts a sticky ConnectionConflictEvent the first time a bad-auth login is seen; later ones
     * are ignored.
     */
    private void reportBadAuth() {
        if (!badAuth) {
            badAuth = true;
            EventBus.getDefault().postSticky(new ConnectionConflictEvent());
        }
    }

    /**
     * Skips the login if the connection already counts as authenticated. Failures are printed and
     * left for connectAnon to detect.
     */
    private void loginXMPPAnonymously() {
        try {
            if (!xmppConnection.isAuthenticated())
                xmppConnection.loginAnonymously();
            if (isAuthenticated()) {
                Log.i(TAG, "authenticated");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Synchronized and guarded by RefreshContactsState, so at most one phone-book request is in
     * flight at a time. A second call while the state is process only logs a warning and returns.
     */
    public synchronized void iqGetPhoneBook() {
        if (RefreshContactsState.INSTANCE.getState() == RefreshContactsState.StateEnum.process) {
            Log.w(TAG, "iqGetPhoneBook is in process!");
            return;
        }
        // The process state is set before connecting. Each failure branch below ends it with
        // sendRefreshContactsBroadcast(false), and a success ends it when the 106 reply arrives.
        RefreshContactsState.INSTANCE.setState(RefreshContactsState.StateEnum.process);
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, iqGetPhoneBook aborted!");
            sendRefreshContactsBroadcast(false);
        } else {
            // Kept in the field so that iqReceivePhonebook can match the server's answer against
            // exactly the entries that were sent.
            addressBookItems = PhoneBook.getInstance(context).getItems(false);
            ArrayList<String> dataArray = new ArrayList<String>();
            for (AddressBookItem addressBookItem : addressBookItems) {
                if (addressBookItem.getNormalizedNumber() != null) {
                    String number = addressBookItem.getNormalizedNumber();
                    dataArray.add(number);
                } else {
                    dataArray.add(addressBookItem.getData());
                }
            }
            // Each entry sends its normalized number when one exists and its raw data otherwise.
            // Example: an entry with a normalized number and the raw text "8 (700) 123" sends only
            // the normalized form.
            AuthExt authExtPhoneBook = new AuthExt();
            authExtPhoneBook.setExtPhoneBook(dataArray);
            try {
                sendIQPacket(authExtPhoneBook);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
                sendContactsBroadcast();
                sendRefreshContactsBroadcast(false);
            }
        }
    }

    /**
     * Sends the compressed form of the IQ to the server domain. If Utils.compressIq returns null,
     * nothing is sent and no error is raised.
     */
    private void sendIQPacket(org.jivesoftware.smack.packet.IQ authExtPhoneBook)
            throws SmackException.NotConnectedException {
        IQ compressedIq = Utils.compressIq(authExtPhoneBook);
        // The uncompressed XML is what gets logged, so the log stays readable even though the
        // compressed copy is the one sent.
        if (compressedIq != null) {
            compressedIq.setTo("xmpp.messenger.example");
            Log.i(TAG, "sendText compressed iq");
            Log.i(TAG, authExtPhoneBook.getChildElementXML().toString());
            xmppConnection.sendStanza(compressedIq);
        }
    }

    /**
     * Every chat broadcast shares this action. The msg_type extra, always 3 for the status updates
     * in this class, tells receivers what kind of update it is.
     */
    private Intent createChatBroadcast(int messageType, String user) {
        Intent intent = new Intent("kz.prilano.VTalk.onReceiveMessage");
        intent.putExtra("msg_type", messageType);
        intent.putExtra("user", user);
        return intent;
    }

    /**
     * Makes the server roster mirror the local contact list, then refreshes presence from the
     * result.
     */
    public void syncRoster() {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, syncRoster aborted!");
            return;
        }
        // Anonymous sessions have no roster of their own, so there is nothing to sync.
        if (xmppConnection.isAnonymous())
            return;
        Roster roster = Roster.getInstanceFor(xmppConnection);
        // Roster calls are made only after Utils.waitRoster has returned.
        Utils.waitRoster(roster);

        ArrayList<ContactItem> contactItems = contactManager.getContactItems();
        // A subscribe request is sent for every local contact, including those already in the
        // roster. Adding and removing are decided separately, against the local list.
        for (ContactItem contactItem : contactItems) {
            addUserToRoster(contactItem.getUser(), contactItem.getName());
        }
        // Removes roster entries that have no local contact, comparing full user strings. Example:
        // a roster entry "a@x" with no ContactItem for "a@x" is removed, whatever its subscription
        // state.
        Collection<RosterEntry> entries = roster.getEntries();
        for (RosterEntry entry : entries) {
            String rosterUser = entry.getUser();
            boolean exist = false;
            for (ContactItem contactItem : contactItems) {
                String dbUser = contactItem.getUser();
                if (dbUser.equals(rosterUser)) {
                    exist = true;
                    break;
                }
            }
            if (!exist)
                removeUserFromRoster(rosterUser);
        }
        receiveContactsPresence();
    }

    /**
     * Handles subscription requests by hand: an incoming subscribe is answered with subscribed and
     * a subscribe of our own, so both sides follow each other, and an unsubscribe is answered with
     * unsubscribed.
     */
    private void addSubscribeListener() {
        //subscribe to roster
        Roster roster = Roster.getInstanceFor(xmppConnection);
        Utils.waitRoster(roster);
        // addConnectionListeners calls addPresenceListener first, which sets accept_all. This
        // later call switches the mode to manual, so the handler below is what answers requests.
        roster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        if (subscribeListener != null)
            xmppConnection.removeSyncStanzaListener(subscribeListener);
        subscribeListener = packet -> {
            if (packet instanceof Presence) {
                Presence presence = (Presence) packet;
                try {
                    // Replies use the available mode and priority 24. Send errors are printed per
                    // stanza, so one failure does not stop the listener.
                    if (presence.getType().equals(Presence.Type.subscribe)) {
                        Presence newp = new Presence(Presence.Type.subscribed);
                        newp.setMode(Presence.Mode.available);
                        newp.setPriority(24);
                        newp.setTo(presence.getFrom());
                        xmppConnection.sendStanza(newp);
                        Presence subscription = new Presence(Presence.Type.subscribe);
                        subscription.setTo(presence.getFrom());
                        xmppConnection.sendStanza(subscription);
                    } else if (presence.getType().equals(Presence.Type.unsubscribe)) {
                        Presence newp = new Presence(Presence.Type.unsubscribed);
                        newp.setMode(Presence.Mode.available);
                        newp.setPriority(24);
                        newp.setTo(presence.getFrom());
                        xmppConnection.sendStanza(newp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The filter also lets subscribed and unsubscribed presences through, but the listener
        // above takes no action on them.
        StanzaFilter filter = stanza -> {
            if (stanza instanceof Presence) {
                Presence presence = (Presence) stanza;
                if (presence.getType().equals(Presence.Type.subscribed)
                        || presence.getType().equals(Presence.Type.subscribe)
                        || presence.getType().equals(Presence.Type.unsubscribed)
                        || presence.getType().equals(Presence.Type.unsubscribe))
                    return true;
            }
            return false;
        };
        xmppConnection.addSyncStanzaListener(subscribeListener, filter);
    }

    /**
     * Replaces any earlier roster listener. Each presence change is stored through ContactManager,
     * then broadcast with the sender's bare user.
     */
    private void addPresenceListener() {
        Log.i(TAG, "addPresenceListener create");
        Roster roster = Roster.getInstanceFor(xmppConnection);
        Utils.waitRoster(roster);
        roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        if (rosterListener != null)
            roster.removeRosterListener(rosterListener);
        rosterListener = new DefaultRosterListener() {
            @Override
            public void presenceChanged(Presence presence) {
                contactManager.setContactPresence(presence);
                String user = Utils.getUserXMPP(presence.getFrom());
                Intent presenceIntent = new Intent("kz.prilano.VTalk.onReceivePresence");
                presenceIntent.putExtra("user", user);
                context.sendBroadcast(presenceIntent);
            }
        };
        roster.addRosterListener(rosterListener);
    }

    /**
     * Called only from onLogin. It reads current presence first, then installs the presence and
     * subscription listeners, so nothing that arrives in between is lost.
     */
    private void addConnectionListeners() {
        receiveContactsPresence();
        addPresenceListener();
        addSubscribeListener();
    }

    /**
     * The notification id and request codes are the contact's id, so a newer message from the same
     * contact replaces its earlier notification and PendingIntents. user must be a known contact:
     * contactItem is used without a null check further down.
     */
    public void sendNotification(String user, String message, String userName, int msgType) {
        long now = Utils.getUnixTime();
        boolean sendSound = false;
        // Sound, vibration and lights apply only when more than 2000 units have passed since the
        // previous notification, and the timestamp moves on every call. Example: notifications at
        // 0, 1500 and 3000 sound only on the first, because each gap is just 1500.
        if (now - lastNotificationTime > 2000)
            sendSound = true;
        lastNotificationTime = now;
        ContactItem contactItem = contactManager.getContactItem(user);

        String bodyText = Utils.getMessageTypeDesc(msgType, message, context);
        int defaults = 0;
        // The default sound is used only when the custom sound option is off; the custom sound is
        // chosen further down.
        if (preferences.isNotifSound() && (!preferences.isNotifCustomSound()) && sendSound)
            defaults |= Notification.DEFAULT_SOUND;
        if (preferences.isNotifVibrate() && sendSound)
            defaults |= Notification.DEFAULT_VIBRATE;
        if (preferences.isNotifLight() && sendSound)
            defaults |= Notification.DEFAULT_LIGHTS;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(userName)
                .setContentText(bodyText)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.notif_icon)
                .setDefaults(defaults);
        // The contact's avatar becomes the large icon when ContactManager has a bitmap for it.
        Bitmap bitmap = contactManager.getUserBitmap(contactItem.getUser());
        if (bitmap != null)
            notificationBuilder.setLargeIcon(bitmap);
        // Custom sounds come from raw resources under the package name string, and only for the
        // ITYS and RUTA builds. Other builds with custom sound switched on get no sound at all.
        if (preferences.isNotifSound() && preferences.isNotifCustomSound() && sendSound) {
            String notifPath = "android.resource://" + context.getString(R.string.packetName) + "/raw/";
            Uri sound;
            switch (Utils.getBuildType()) {
                case APP_ITYS:
                    sound = Uri.parse(notifPath + "shan_kobyz");
                    notificationBuilder = notificationBuilder.setSound(sound);
                    break;
                case APP_RUTA:
                    sound = Uri.parse(notifPath + "ruta_notif");
                    notificationBuilder = notificationBuilder.setSound(sound);
                    break;
            }
        }
        // On API 16 and above, a "read" action that broadcasts the contact id to
        // NotificationActionReceiver is added, together with expanded text and the same action for
        // wearables.
        if (Build.VERSION.SDK_INT >= 16) {
            Intent intentRead = new Intent(context, NotificationActionReceiver.class);
            intentRead.putExtra("userId", contactItem.getId());
            // FLAG_UPDATE_CURRENT with the contact id as request code keeps one PendingIntent per
            // contact and refreshes its extras.
            PendingIntent pendingIntentRead = PendingIntent.getBroadcast(context, contactItem.getId(), intentRead, PendingIntent.FLAG_UPDATE_CURRENT);
            String captionRead = context.getString(R.string.read);
            notificationBuilder.addAction(0, captionRead, pendingIntentRead);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(bodyText);
            notificationBuilder.setStyle(bigTextStyle);
            //wearable
            NotificationCompat.Action wearableAction = new NotificationCompat.Action(0, context.getString(R.string.read), pendingIntentRead);
            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender();
            wearableExtender.addAction(wearableAction);
            notificationBuilder.extend(wearableExtender);
        }
        if (Build.VERSION.SDK_INT >= 21) {
            notificationBuilder.setCategory(Notification.CATEGORY_MESSAGE);
        }

        // The content intent opens MainActivity for this user. FLAG_ONE_SHOT lets it fire only
        // once.
        int notifyId = contactItem.getId();
        Intent resultIntent = MainActivity.Companion.getLaunchIntentForNotif(context, user);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notifyId, resultIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);
        Notification notification = notificationBuilder.build();
        NotificationManagerCompat.from(context).notify(notifyId, notification);
    }

    /**
     * Copies the roster's current presence for every entry into ContactManager, then sends one
     * broadcast with no user extra, meaning the whole list has changed.
     */
    public void receiveContactsPresence() {
        Roster roster = Roster.getInstanceFor(xmppConnection);
        Utils.waitRoster(roster);
        Collection<RosterEntry> entries = roster.getEntries();
        for (RosterEntry entry : entries) {
            Presence presence = roster.getPresence(entry.getUser());
            if (presence != null) {
                contactManager.setContactPresence(presence);
            }
        }
        Intent presenceIntent = new Intent("kz.prilano.VTalk.onReceivePresence");
        context.sendBroadcast(presenceIntent);
    }

    /**
     * Disconnects only if a connection exists, without running any onLogin-style teardown.
     */
    public void disconnect() {
        if (xmppConnection != null)
            xmppConnection.disconnect();
    }

    /**
     * Waits up to 20000 ms for the ping reply. A timeout, an error or a missing connection all
     * give false, which callers read as "recipient offline".
     */
    public boolean pingUser(String user) {
        boolean succ = false;
        PingManager pingManager = PingManager.getInstanceFor(xmppConnection);
        try {
            succ = pingManager.ping(user, 20000L);
        } catch (Exception ignored) {
        }
        return succ;
    }

    /**
     * Has no separate ping logic: connectAuth already pings and, if needed, reconnects and logs in
     * again.
     */
    public void pingServer() {
        connectAuth();
    }

    /**
     * Pings the server only when the connection reports itself as connected and authenticated. Any
     * other state, or a failed ping, calls instantShutdown, so connectAuth always rebuilds the
     * socket from scratch. This check can block for up to 20 s.
     */
    private boolean isConnected() {
        Log.i(TAG, "trying to check connect status...");
        boolean isCon = false;
        if (xmppConnection.isConnected() && xmppConnection.isAuthenticated()) {
            PingManager pingManager = PingManager.getInstanceFor(xmppConnection);
            try {
                isCon = pingManager.ping("xmpp.messenger.example", 20000L);
            } catch (Exception e) {
                e.printStackTrace();
                isCon = false;
            }
        }
        if (isCon)
            Log.i(TAG, "isConnected: connected true");
        else {
            Log.i(TAG, "isConnected: connected false");
            xmppConnection.instantShutdown();
        }
        return isCon;
    }

    private boolean isAuthenticated() {
        return xmppConnection.isAuthenticated();
    }

    /**
     * Only sends a subscribe presence. The roster item itself appears once the server processes
     * it, and the nickname is used only in the log.
     */
    private void addUserToRoster(String user, String nickName) {
        Log.i(TAG, "add user " + user + " to roster with name " + nickName);
        Presence subscription;
        try {
            subscription = new Presence(Presence.Type.subscribe);
            subscription.setTo(user);
            xmppConnection.sendStanza(subscription);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a roster set IQ with the item type remove and does not wait for the server's answer.
     */
    private void removeUserFromRoster(String user) {
        Log.i(TAG, "remove user " + user);
        try {
            RosterPacket rosterPacket = new RosterPacket();
            rosterPacket.setType(IQ.Type.set);
            RosterPacket.Item item = new RosterPacket.Item(user, null);
            item.setItemType(RosterPacket.ItemType.remove);
            rosterPacket.addRosterItem(item);
            xmppConnection.sendStanza(rosterPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves xmppConnection null, so createXMPPConnection must run right after it, as every caller
     * in this class does.
     */
    private void destroyXMPPConnection() {
        if (xmppConnection != null) {
            xmppConnection.disconnect();
            xmppConnection = null;
        }
    }

    /**
     * Opens and authenticates the session if needed. Failure is only logged.
     */
    public void login() {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, login aborted!");
        }
    }

    /**
     * Sends available presence with the text as status, priority 0 and the available mode. If the
     * connection is down, the status is lost.
     */
    private void setStatusXMPP(String status) {
        Log.i(TAG, "set status " + status);
        Presence presence = new Presence(Presence.Type.available, status, 0,
                Presence.Mode.available);
        try {
            xmppConnection.sendStanza(presence);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public wrapper that connects first. On failure the new status is not sent.
     */
    public void setStatus(String status) {
        Log.i(TAG, "set status " + status);
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, setStatus aborted!");
            return;
        }
        setStatusXMPP(status);
    }

    /**
     * Starts registration on a fresh connection, so any earlier session, anonymous or logged in,
     * is dropped first. Both failure paths report task 19 with RegPhoneEvent(1).
     */
    public void registerTel(String tel) {
        destroyXMPPConnection();
        createXMPPConnection();
        if (!connectAnon()) {
            sendRegisterBroadcast(19, false, "Not connected");
            EventBus.getDefault().post(new RegPhoneEvent(1));
        } else {
            iqGetSecret(tel);
        }
    }

    /**
     * Reuses the anonymous session opened by registerTel, or opens a new one. Failure reports task
     * 20 with RegCodeEvent(1).
     */
    public void registerSecret(String tel, String secret) {
        if (!connectAnon()) {
            sendRegisterBroadcast(20, false, "Not connected");
            EventBus.getDefault().post(new RegCodeEvent(1));
        } else {
            iqGetXMPPUser(tel, secret);
        }
    }

    /**
     * Sends the phone number. The result comes back asynchronously as a type 102 or type 5 reply
     * in receiveIQ.
     */
    private void iqGetSecret(String tel) {
        AuthExt authExt = new AuthExt();
        authExt.setExtTel(tel);
        try {
            sendIQPacket(authExt);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            sendRegisterBroadcast(19, false, "Not connected");
            EventBus.getDefault().post(new RegPhoneEvent(1));
        }
    }

    /**
     * Sends the number and secret. The reply comes back as type 104, with credentials, or as type
     * 5.
     */
    private void iqGetXMPPUser(String tel, String secret) {
        AuthExt authExt = new AuthExt();
        authExt.setExtSecret(tel, secret);
        try {
            sendIQPacket(authExt);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            sendRegisterBroadcast(20, false, "Not connected");
            EventBus.getDefault().post(new RegCodeEvent(1));
        }
    }

    /**
     * Anonymous sessions are skipped. Otherwise the vCard is written to the logged-in user's
     * address and UserRefreshedEvent is posted, even when vCardSetUser failed inside.
     */
    public void setXMPPUserData(SimpleVCard simpleVCard) {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, setXMPPUserData aborted!");
            return;
        }
        if (xmppConnection.isAnonymous())
            return;
        vCardSetUser(Utils.attachDomain(preferences.getConnectionLogin()), simpleVCard);
        EventBus.getDefault().post(new UserRefreshedEvent(Utils.attachDomain(preferences.getConnectionLogin())));
    }

    /**
     * Loads the user's own vCard into the shared Share object, then broadcasts. The broadcast is
     * sent on failure too, so screens waiting on it never hang.
     */
    public void getXMPPUserData() {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, getXMPPUserData aborted!");
            sendUserDataBroadcast();
            return;
        }
        SimpleVCard simpleVCard = vCardGetUser(Utils.attachDomain(preferences.getConnectionLogin()), null);
        share.setSimpleVCard(simpleVCard);
        sendUserDataBroadcast();
    }

    /**
     * Reads the user's own vCard and writes it straight back through vCardSetUser, then marks the
     * migration as done.
     */
    public void singleTimeRefreshUserData(){
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, singleTimeRefreshUserData aborted!");
            return;
        }
        SimpleVCard simpleVCard = vCardGetUser(Utils.attachDomain(preferences.getConnectionLogin()), null);
        vCardSetUser(Utils.attachDomain(preferences.getConnectionLogin()), simpleVCard);
        EventBus.getDefault().post(new UserRefreshedEvent(Utils.attachDomain(preferences.getConnectionLogin())));
        preferences.setMigrated(true);
    }

    /**
     * Loads vCards one contact at a time, synchronously. Each call can wait up to the packet reply
     * timeout, so a long contact list takes a while.
     */
    private void vCardLoadContactsData() {
        ArrayList<ContactItem> contactItems = contactManager.getContactItems();
        for (ContactItem contactItem : contactItems) {
            vCardLoadSingleContactData(contactItem);
        }
    }

    /**
     * Passes the stored avatar so that vCardGetUser can skip downloading an unchanged picture.
     */
    public void vCardLoadSingleContactData(ContactItem contactItem) {
        byte[] bytes = dataHelper.getContactBitmap(contactItem.getId());
        SimpleVCard simpleVCard = vCardGetUser(contactItem.getUser(), bytes);
        if (simpleVCard != null) {
            // The name is cleared before storing, so the vCard passed on carries no name.
            simpleVCard.setName(null);
            contactManager.setUserSimpleVCard(contactItem.getUser(), simpleVCard);
            EventBus.getDefault().post(new UserRefreshedEvent(contactItem.getUser()));
        }
    }

    /**
     * Matches each server data bean against each address-book entry sent earlier, either by raw
     * data or by normalized number. The result is one candidate per XMPP user, and candidates are
     * then added or updated. Example: two phone entries holding the same number both match one
     * bean, but only the first becomes a candidate.
     */
    private void iqReceivePhonebook(ArrayList<DataBean> dataBeans) {
        if ((dataBeans != null) && (addressBookItems != null)) {
            ArrayList<ContactItemBitmap> newContacts = new ArrayList<ContactItemBitmap>();
            for (DataBean dataBean : dataBeans) {
                for (AddressBookItem addressBookItem : addressBookItems) {
                    //phone numbers
                    if (((addressBookItem.getData() != null) && (dataBean.getSearchData() != null) && (addressBookItem.getData().equals(dataBean.getSearchData()))) ||
                            (addressBookItem.getNormalizedNumber() != null && addressBookItem.getNormalizedNumber().equals(dataBean.getSearchData()))) {
                        // The server returns bare logins, so the domain is attached before
                        // comparing with stored users.
                        String user = Utils.attachDomain(dataBean.getXmppLogin());
                        //check if already have
                        boolean exist = false;
                        // Duplicate check against earlier candidates in this reply only, not the
                        // database. The database check happens in the loop below.
                        for (ContactItem newContactItem : newContacts) {
                            if (newContactItem.getUser().equals(user))
                                exist = true;
                        }
                        if (!exist) {
                            // Candidates with a phone-book photo get avatar type 6 and the photo;
                            // the others get type 1.
                            int avatarType = 6;
                            if (addressBookItem.getBitmap() == null) {
                                avatarType = 1;
                            }
                            newContacts.add(new ContactItemBitmap(user, addressBookItem.getName(), addressBookItem.getNormalizedNumber(),
                                    avatarType, addressBookItem.getBitmap()));
                        }
                    }
                }
            }
            // New users are added as contacts. Users that already exist only get the phone-book
            // name with visibility 1.
            for (ContactItemBitmap contactItem : newContacts) {
                if (!contactManager.isContactExists(contactItem.getUser())) {
                    String connectionUser = Utils.attachDomain(preferences.getConnectionLogin());
                    // The phone book may contain the user's own number, and this check keeps the
                    // account from being added as its own contact.
                    if (!contactItem.getUser().equals(connectionUser))
                        contactManager.addContact(contactItem.getUser(), contactItem.getName(), contactItem.getBitmap(),
                                true, contactItem.getPhoneNumber(), contactItem.getAvatarType());
                } else {
                    contactManager.setUserNameVisibility(contactItem.getUser(), contactItem.getName(), 1);
                }
            }
        }
    }

    /**
     * Asks the server to push stored offline messages. They arrive later through the message
     * listener, and send failures are only printed.
     */
    private void iqGetOffline() {
        AuthExt getOffline = new AuthExt();
        getOffline.setExtOffline();
        try {
            sendIQPacket(getOffline);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry that connects first. On failure it sends the user-data broadcast, the same one
     * getXMPPUserData uses to release waiting screens.
     */
    public void getOfflineMessages() {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, getOfflineMessages aborted!");
            sendUserDataBroadcast();
            return;
        }
        iqGetOffline();
    }

    /**
     * Reports a group result both as an Android broadcast and as an EventBus event. The group
     * request methods below use it only for failures.
     */
    private void sendGroupBroadcast(boolean succ) {
        context.sendBroadcast(GroupEventKt.createBroadcastIntent(succ, null, null));
        EventBus.getDefault().post(new GroupEvent(succ, null, null));
    }

    /**
     * Sent to the server domain, because the group does not exist yet. The group vCard carries the
     * name, avatar type and, when a bitmap is set, its CRC. The picture itself is not part of the
     * request.
     */
    public void createGroupRequest(String user, SimpleVCard simpleVCard, boolean broadcast) {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, createGroupRequest aborted!");
            sendGroupBroadcast(false);
            return;
        }
        // The server's answer comes back through the stanza listeners, not here. This method
        // reports only connection and send failures.
        Message newMessage = new Message("xmpp.messenger.example", Message.Type.chat);
        VCard vCard = new VCard();
        vCard.setNickName(simpleVCard.getName());
        vCard.setField("avatarType", String.valueOf(simpleVCard.getAvatarType()));
        if (simpleVCard.getBitmap() != null) {
            // CRC of the small bitmap; vCardGetUser compares it with the CRC of the local copy to
            // decide whether to download again.
            vCard.setField("avatarCrc", String.valueOf(Utils.getCrc(simpleVCard.getBitmap())));
        }
        GroupExt groupExt = new GroupExt("groupCreate", broadcast);
        groupExt.setvCard(vCard.getChildElementXML().toString());
        if (user != null)
            groupExt.setXmppLogin(user);
        newMessage.addExtension(groupExt);
        try {
            xmppConnection.sendStanza(newMessage);
        } catch (SmackException.NotConnectedException e) {
            sendGroupBroadcast(false);
            e.printStackTrace();
        }
    }

    /**
     * Sends the users that Share holds and clears them right away. The list is used once per
     * request, and callers must fill Share again before each add request.
     */
    public void addGroupUsersRequest(final String user, boolean broadcast) {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, addGroupUsersRequest aborted!");
            sendGroupBroadcast(false);
            return;
        }
        Message newMessage = new Message(user, Message.Type.chat);
        GroupExt groupExt = new GroupExt("addUserToGroup", broadcast);
        // The same take-then-clear pattern is used by delGroupUsersRequest and both admin
        // requests, so those calls share the one users slot in Share.
        groupExt.setUsers(share.getUsers());
        share.setUsers(null);
        newMessage.addExtension(groupExt);
        try {
            xmppConnection.sendStanza(newMessage);
        } catch (SmackException.NotConnectedException e) {
            sendGroupBroadcast(false);
            e.printStackTrace();
        }
    }

    /**
     * Sends a groupDelete command to the group's address; only connection and send failures are
     * reported.
     */
    public void deleteGroupRequest(final String user, boolean broadcast) {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, deleteGroupRequest aborted!");
            sendGroupBroadcast(false);
            return;
        }
        Message newMessage = new Message(user, Message.Type.chat);
        GroupExt groupExt = new GroupExt("groupDelete", broadcast);
        newMessage.addExtension(groupExt);
        try {
            xmppConnection.sendStanza(newMessage);
        } catch (SmackException.NotConnectedException e) {
            sendGroupBroadcast(false);
            e.printStackTrace();
        }
    }

    /**
     * Asks the group's address for its members; the list arrives through the message listener.
     */
    public void getUsersFromGroupRequest(final String user, boolean broadcast) {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, getUsersFromGroupRequest aborted!");
            sendGroupBroadcast(false);
            return;
        }
        Message newMessage = new Message(user, Message.Type.chat);
        GroupExt groupExt = new GroupExt("getUsersFrGroup", broadcast);
        newMessage.addExtension(groupExt);
        try {
            xmppConnection.sendStanza(newMessage);
        } catch (SmackException.NotConnectedException e) {
            sendGroupBroadcast(false);
            e.printStackTrace();
        }
    }

    /**
     * Sends the users held in Share as the ones to remove, then clears them from Share.
     */
    public void delGroupUsersRequest(final String user, boolean broadcast) {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, delGroupUsersRequest aborted!");
            sendGroupBroadcast(false);
            return;
        }
        Message newMessage = new Message(user, Message.Type.chat);
        GroupExt groupExt = new GroupExt("delUserFrGroup", broadcast);
        groupExt.setUsers(share.getUsers());
        share.setUsers(null);
        newMessage.addExtension(groupExt);
        try {
            xmppConnection.sendStanza(newMessage);
        } catch (SmackException.NotConnectedException e) {
            sendGroupBroadcast(false);
            e.printStackTrace();
        }
    }

    /**
     * Sends the users held in Share as new admins, then clears them from Share.
     */
    public void setUserAdminRequest(final String user, boolean broadcast) {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, setUserAdminRequest aborted!");
            sendGroupBroadcast(false);
            return;
        }
        Message newMessage = new Message(user, Message.Type.chat);
        GroupExt groupExt = new GroupExt("setGroupAdmin", broadcast);
        groupExt.setUsers(share.getUsers());
        share.setUsers(null);
        newMessage.addExtension(groupExt);
        try {
            xmppConnection.sendStanza(newMessage);
        } catch (SmackException.NotConnectedException e) {
            sendGroupBroadcast(false);
            e.printStackTrace();
        }
    }

    /**
     * Sends the users held in Share to lose admin rights, then clears them from Share.
     */
    public void unsetUserAdminRequest(final String user, boolean broadcast) {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, unsetUserAdminRequest aborted!");
            sendGroupBroadcast(false);
            return;
        }
        Message newMessage = new Message(user, Message.Type.chat);
        GroupExt groupExt = new GroupExt("unsetGroupAdmin", broadcast);
        groupExt.setUsers(share.getUsers());
        share.setUsers(null);
        newMessage.addExtension(groupExt);
        try {
            xmppConnection.sendStanza(newMessage);
        } catch (SmackException.NotConnectedException e) {
            sendGroupBroadcast(false);
            e.printStackTrace();
        }
    }

    /**
     * Asks to remove the current user from the group at that address.
     */
    public void delGroupSelfRequest(final String user, boolean broadcast) {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, delGroupSelfRequest aborted!");
            sendGroupBroadcast(false);
            return;
        }
        Message newMessage = new Message(user, Message.Type.chat);
        GroupExt groupExt = new GroupExt("delSelfFrGroup", broadcast);
        newMessage.addExtension(groupExt);
        try {
            xmppConnection.sendStanza(newMessage);
        } catch (SmackException.NotConnectedException e) {
            sendGroupBroadcast(false);
            e.printStackTrace();
        }
    }

    /**
     * Sends the new group vCard to the group's address, with the same fields as
     * createGroupRequest.
     */
    public void modifyGroupRequest(final String user, SimpleVCard simpleVCard, boolean broadcast) {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, modifyGroupRequest aborted!");
            sendGroupBroadcast(false);
            return;
        }
        Message newMessage = new Message(user, Message.Type.chat);
        VCard vCard = new VCard();
        vCard.setNickName(simpleVCard.getName());
        vCard.setField("avatarType", String.valueOf(simpleVCard.getAvatarType()));
        if (simpleVCard.getBitmap() != null) {
            vCard.setField("avatarCrc", String.valueOf(Utils.getCrc(simpleVCard.getBitmap())));
        }
        GroupExt groupExt = new GroupExt("groupModify", broadcast);
        groupExt.setvCard(vCard.getChildElementXML().toString());
        newMessage.addExtension(groupExt);
        try {
            xmppConnection.sendStanza(newMessage);
        } catch (SmackException.NotConnectedException e) {
            sendGroupBroadcast(false);
            e.printStackTrace();
        }
        // Runs whether or not the send succeeded, and stores the avatar under the group login with
        // the domain removed.
        XMPPService.saveGroupAva(context, Utils.detachDomain(user));
    }

    /**
     * Sent to the server domain with no target group, asking for every group.
     */
    public void getAllGroupsRequest(boolean broadcast) {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, getAllGroupsRequest aborted!");
            sendGroupBroadcast(false);
            return;
        }
        Message newMessage = new Message("xmpp.messenger.example", Message.Type.chat);
        GroupExt groupExt = new GroupExt("groupGetAll", broadcast);
        newMessage.addExtension(groupExt);
        try {
            xmppConnection.sendStanza(newMessage);
        } catch (SmackException.NotConnectedException e) {
            sendGroupBroadcast(false);
            e.printStackTrace();
        }
    }

    /**
     * Single place for updating an outgoing message's status: the database row first, then the
     * cached last chat if it is the same packet, then a msg_type 3 broadcast carrying the packet
     * id and the status.
     */
    private void sendChatBroadcast(String packetId, String user, int messageStatus) {
        dataHelper.setMessageStatus(packetId, contactManager.getUserId(user), messageStatus);
        ChatItem lastChatItem = contactManager.getUserLastChat(contactManager.getUserId(user));
        if ((lastChatItem != null) && (lastChatItem.getPacketId() != null) && (lastChatItem.getPacketId().equals(packetId))) {
            lastChatItem.setMessageStatus(messageStatus);
            contactManager.setUserLastChat(user, lastChatItem);
        }
        Intent intent = createChatBroadcast(3, user);
        intent.putExtra("packetId", packetId);
        intent.putExtra("msgStatus", messageStatus);
        context.sendBroadcast(intent);
    }

    /**
     * Returns -1 when the query fails or times out. Otherwise it returns the lastActivity value
     * from Smack.
     */
    public long getLastActive(String user) {
        long ret = -1;
        try {
            LastActivityManager lam = LastActivityManager.getInstanceFor(xmppConnection);
            LastActivity lastActivity = lam.getLastActivity(user);
            ret = lastActivity.lastActivity;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Loads the current server vCard and changes only the fields that are provided, so fields this
     * class never sets are kept. Avatar type 0 leaves the avatar untouched. For type 3, the full
     * and small bitmaps are saved through FileTransferManager and the CRC is taken from the small
     * one.
     */
    private void vCardSetUser(String user, SimpleVCard simpleVCard) {
        try {
            VCardManager vCardManager = VCardManager.getInstanceFor(xmppConnection);
            // Any failure to load or save ends the whole update, and the local cache below is not
            // updated either.
            VCard vCard = vCardManager.loadVCard(user);
            if (simpleVCard.getName() != null)
                vCard.setNickName(simpleVCard.getName());
            // Only type 3 uploads pictures; other non-zero types just record the type number.
            if (simpleVCard.getAvatarType() != 0) {
                vCard.setField("avatarType", String.valueOf(simpleVCard.getAvatarType()));
                switch (simpleVCard.getAvatarType()) {
                    case 3:
                        if (simpleVCard.getFullBitmap() != null) {
                            fileTransferManager.saveAvatar(simpleVCard.getFullBitmap(), true, null);
                        }
                        if (simpleVCard.getBitmap() != null) {
                            fileTransferManager.saveAvatar(simpleVCard.getBitmap(), false, null);
                            vCard.setField("avatarCrc", String.valueOf(Utils.getCrc(simpleVCard.getBitmap())));
                        }
                        break;
                }
            }
            // The phone number falls back to the stored registration number when the vCard has
            // none, and is left unchanged when both are empty.
            if (simpleVCard.getPhoneNumber() != null && !simpleVCard.getPhoneNumber().isEmpty())
                vCard.setPhoneHome("VOICE", simpleVCard.getPhoneNumber());
            else if (preferences.getTelNumber() != null && !preferences.getTelNumber().isEmpty())
                vCard.setPhoneHome("VOICE", preferences.getTelNumber());
            // The local cache is updated only after the server accepted the save.
            vCardManager.saveVCard(vCard);
            contactManager.setUserSimpleVCard(user, simpleVCard);
        } catch (SmackException.NoResponseException
                | XMPPException.XMPPErrorException
                | SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null. A failure anywhere gives back whatever was filled in before the
     * exception, down to an empty SimpleVCard. The bitmap is set only for avatar type 3, and only
     * when the picture has changed.
     */
    public SimpleVCard vCardGetUser(String user, byte[] localAvatar) {
        SimpleVCard simpleVCard = new SimpleVCard();
        try {
            VCardManager vCardManager = VCardManager.getInstanceFor(xmppConnection);
            VCard vCard = vCardManager.loadVCard(user);
            if (vCard.getNickName() != null)
                simpleVCard.setName(vCard.getNickName());
            if (vCard.getPhoneHome("VOICE") != null) {
                simpleVCard.setPhoneNumber(vCard.getPhoneHome("VOICE"));
            }
            String strAvatarType = vCard.getField("avatarType");
            // A missing or empty avatarType field counts as type 1. A non-numeric value throws and
            // is caught by the outer handler.
            int avatarType = 1;
            if ((strAvatarType != null) && (strAvatarType.length() > 0))
                avatarType = Integer.parseInt(strAvatarType);
            ContactItem contactItem = contactManager.getContactItem(user);
            if (contactItem != null
                    && contactItem.getAvatarType() == 6
                    && SimpleUtilsKt.equalsToFirst(contactItem.getAvatarType(), 1)) {
                avatarType = 6;
            }
            simpleVCard.setAvatarType(avatarType);

            // Downloads the avatar only when the CRC of the local copy differs from the server's
            // avatarCrc, with a missing value counting as 0. Example: no local avatar and a server
            // CRC of 12345 means 0 against 12345, so it downloads. Matching CRCs leave the bitmap
            // unset.
            if (avatarType == 3) {
                long crc = 0;
                if (localAvatar != null) {
                    crc = Utils.getCrc(localAvatar);
                }
                long serverCrc = 0;
                if (vCard.getField("avatarCrc") != null) {
                    serverCrc = Long.parseLong(vCard.getField("avatarCrc"));
                }
                // FileTransferManager's small copy is tried first, and the picture embedded in the
                // vCard is used only when that returns null.
                if (crc != serverCrc) {
                    Log.i(TAG, "phone crc " + crc + " server crc " + serverCrc);
                    byte[] avatarSmall = fileTransferManager.loadAvatarSmall(user);
                    if (avatarSmall == null) {
                        if (vCard.getAvatar() != null)
                            avatarSmall = vCard.getAvatar();
                    }
                    if (avatarSmall != null)
                        simpleVCard.setBitmap(avatarSmall);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return simpleVCard;
    }

    /**
     * Reloads the vCard of every contact, hidden ones included, whose stored name contains the
     * login part of its own address. Example: a contact "123@host" whose name is still "123" is
     * refreshed.
     */
    private void checkContacts() {
        //check contact vCards
        ArrayList<ContactItem> contactItems = contactManager.getAllContactItems();
        for (ContactItem contactItem : contactItems) {
            if (contactItem.getName().contains(Utils.detachDomain(contactItem.getUser()))) {
                SimpleVCard simpleVCard = vCardGetUser(contactItem.getUser(), dataHelper.getContactBitmap(contactItem.getId()));
                contactManager.setUserSimpleVCard(contactItem.getUser(), simpleVCard);
            }
        }
    }

    public void loadAvatar(String user) {
        fileTransferManager.loadAvatarFull(user);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Announces going offline with the saved status text; there is no connectAuth, so a dropped
     * socket only prints the error.
     */
    public void sendExitPresence() {
        Presence presence = new Presence(Presence.Type.unavailable);
        presence.setStatus(preferences.getStatus());
        try {
            xmppConnection.sendStanza(presence);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Announces coming online with the saved status text, without connecting first.
     */
    public void sendEnterPresence() {
        Presence presence = new Presence(Presence.Type.available);
        presence.setStatus(preferences.getStatus());
        try {
            xmppConnection.sendStanza(presence);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a bare chat state message without connecting first. Failure is only logged.
     */
    public void sendChatState(String user, ChatState chatState) {
        Message newMessage = new Message(user);
        newMessage.addExtension(new ChatStateExtension(chatState));
        try {
            xmppConnection.sendStanza(newMessage);
        } catch (SmackException.NotConnectedException e) {
            Log.e(TAG, "sendChatState failed");
        }
    }

    /**
     * Takes the pending unread ids from Share and clears them before sending. A second call sends
     * nothing until Share is filled again.
     */
    public void sendReadStatus(String user) {
        Log.i(TAG, "sendReadStatus");
        ArrayList<String> unread = share.getUnreadMessages();
        if (unread != null) {
            share.setUnreadMessages(null);
            for (String id : unread) {
                sendReadStatusXmpp(user, id);
            }
        }
    }

    /**
     * Sent only to contacts that ContactManager counts as normal. If their "vtalk" resource does
     * not answer a ping, the same message is sent again with OfflineSendExt added.
     */
    public void sendReadStatusXmpp(String user, String id) {
        if (contactManager.isNormal(user)) {
            Message newMessage = new Message(user, Message.Type.chat);
            MessageControlExt messageControlExt = new MessageControlExt(id, "read");
            newMessage.addExtension(messageControlExt);
            try {
                xmppConnection.sendStanza(newMessage);
                boolean pingSucc = pingUser(user + "/vtalk");
                if (!pingSucc) {
                    newMessage.addExtension(new OfflineSendExt());
                    xmppConnection.sendStanza(newMessage);
                }
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Types other than 1 get a "groupChat" GroupExt, with the broadcast flag set only for type 4,
     * just as in sendMessageXmpp. Only type 1 gets the offline resend after a failed ping.
     */
    public void sendControlMessage(String user, String id, String text, String status) {
        int userType = contactManager.getUserType(user);
        Message newMessage = new Message(user, Message.Type.chat);
        if (userType != 1)
            newMessage.addExtension(new GroupExt("groupChat", userType == 4));
        newMessage.addExtension(new ControlExt(id, status));
        newMessage.setBody(text);
        try {
            xmppConnection.sendStanza(newMessage);
            if (userType == 1) {
                boolean pingSucc = pingUser(user + "/vtalk");
                if (!pingSucc) {
                    newMessage.addExtension(new OfflineSendExt());
                    xmppConnection.sendStanza(newMessage);
                }
            }
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only the socket, with no ping and no authentication check, so it is cheap enough for
     * the five-second timer.
     */
    private boolean isVTalkConnected() {
        return (xmppConnection != null) && (xmppConnection.isConnected());
    }

    /**
     * The first listener starts a timer that posts ConnectionStatusEvent at once and then every
     * 5000 ms. Later listeners only raise the count.
     */
    public void addConnectionStatusListener() {
        connectionStatusListenerCount++;
        if (connectionStatusTimer == null) {
            connectionStatusTimer = new Timer();
            connectionStatusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new ConnectionStatusEvent(isVTalkConnected()));
                }
            }, 0, 5000);
        }
    }

    /**
     * The timer is cancelled only when the count reaches zero. Extra calls clamp it at zero, so
     * the count never goes negative.
     */
    public void removeConnectionStatusListener() {
        connectionStatusListenerCount--;
        if (connectionStatusListenerCount <= 0) {
            connectionStatusListenerCount = 0;
            if (connectionStatusTimer != null) {
                connectionStatusTimer.cancel();
                connectionStatusTimer.purge();
                connectionStatusTimer = null;
            }
        }
    }

    /**
     * Blocks while the GCM token is fetched. The token is sent to the server only when stored
     * credentials exist, and the log records only whether a token was obtained.
     */
    public void registerGcm() {
        Log.i(TAG, "registerGcm");
        InstanceID instanceID = InstanceID.getInstance(context.getApplicationContext());
        String token = null;
        String lang = preferences.getLang();
        try {
            token = instanceID.getToken(context.getString(R.string.gcm_defaultSenderId), "GCM", null);
            if (preferences.getConnectionLogin() != null && preferences.getConnectionPassword() != null)
                ServerApiKt.sendGcmRegistrationToServer(preferences.getConnectionLogin(), preferences.getConnectionPassword(), token, lang);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "GCM Registration Token received: " + (token != null));
    }

    /**
     * GCM pushes go into the same MessageReceiver that handles XMPP messages.
     */
    public void receiveGcm(GcmMessage gcmMessage) {
        messageReceiver.receiveGcm(gcmMessage);
    }

    /**
     * Goes through ServerApiKt with the stored credentials. Without them, nothing is sent and
     * nothing is reported.
     */
    public void sendFeedback(String message) {
        Log.i(TAG, "sendFeedback");
        if (preferences.getConnectionLogin() != null && preferences.getConnectionPassword() != null)
            ServerApiKt.sendFeedbackToServer(preferences.getConnectionLogin(), preferences.getConnectionPassword(), message);
    }

    /**
     * Requests one page of 10 news items starting at offset. The result is delivered as a
     * NewsLoadedEvent.
     */
    public void getNews(int offset) {
        Log.i(TAG, "getNews");
        if (preferences.getConnectionLogin() != null && preferences.getConnectionPassword() != null)
            ServerApiKt.getNews(preferences.getConnectionLogin(), preferences.getConnectionPassword(), 10, offset, new NewsLoadedEvent());
    }

    /**
     * Always fetches the first page of 10 and reports it as a NewsUpdatedEvent, which keeps it
     * apart from paging results.
     */
    public void getNewsUpdate() {
        Log.i(TAG, "getNewsUpdate");
        if (preferences.getConnectionLogin() != null && preferences.getConnectionPassword() != null)
            ServerApiKt.getNews(preferences.getConnectionLogin(), preferences.getConnectionPassword(), 10, 0, new NewsUpdatedEvent());
    }

    public void getRssList() {
        Log.i(TAG, "getRssList");
        if (preferences.getConnectionLogin() != null && preferences.getConnectionPassword() != null)
            ServerApiKt.getRssList(preferences.getConnectionLogin(), preferences.getConnectionPassword());
    }

    /**
     * Requires a live session even though the ban goes through ServerApiKt. A connection failure
     * posts an empty BanUserEvent so the screen can stop waiting.
     */
    public void banUser(String user) {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, banUser aborted!");
            EventBus.getDefault().post(new BanUserEvent());
            return;
        }
        Log.i(TAG, "banUser");
        if (preferences.getConnectionLogin() != null && preferences.getConnectionPassword() != null)
            ServerApiKt.banUser(preferences.getConnectionLogin(), preferences.getConnectionPassword(), user, new BanUserEvent());
    }

    public void unbanUser(String user) {
        if (!connectAuth()) {
            Log.e(TAG, "Not connected, unbanUser aborted!");
            EventBus.getDefault().post(new BanUserEvent());
            return;
        }
        Log.i(TAG, "unbanUser");
        if (preferences.getConnectionLogin() != null && preferences.getConnectionPassword() != null)
            ServerApiKt.unbanUser(preferences.getConnectionLogin(), preferences.getConnectionPassword(), user, new BanUserEvent());
    }

    public void saveGroupAva(String user, SimpleVCard simpleVCard) {
        if (simpleVCard.getBitmap() != null) {
            fileTransferManager.saveAvatar(simpleVCard.getBitmap(), false, user);
        }
        if (simpleVCard.getFullBitmap() != null) {
            fileTransferManager.saveAvatar(simpleVCard.getFullBitmap(), true, user);
        }
    }

    /**
     * Does nothing for users already in ContactManager. For new ones, LoadUserEvent is posted once
     * addContact calls back with the created item.
     */
    public void loadUser(final String user) {
        if (contactManager.getContactItem(user) == null) {
            contactManager.addContact(VTalkConnection.this, user, false,
                    new Function1<ContactItem, Unit>() {
                        @Override
                        public Unit invoke(ContactItem contactItem) {
                            Log.i(TAG, "post LoadUserEvent");
                            EventBus.getDefault().post(new LoadUserEvent(contactItem));
                            return null;
                        }
                    });
        }
    }

    /**
     * Sends an ask call message carrying the caller's display name. The timeout is converted to
     * whole seconds by integer division, so 30000 becomes 30 and 1500 becomes 1.
     */
    public void call(String to, String callId) {
        String connectionUserName = contactManager.getUserName(contactManager.getConnectionUserId());
        netRepo.sendCallMessage(new CallMessage(
                CallMessageType.ask,
                "",
                to,
                callId, connectionUserName,
                (int) (ConstKt.getCALL_SEND_TIMEOUT() / 1000L)));
    }

    /**
     * isBusy is unboxed, so it must not be null. True sends busy and false sends reject, both with
     * empty ids and a zero timeout.
     */
    public void callDismiss(String to, Boolean isBusy) {
        if (isBusy)
            netRepo.sendCallMessage(new CallMessage(CallMessageType.busy, "", to, "", "", 0));
        else
            netRepo.sendCallMessage(new CallMessage(CallMessageType.reject, "", to, "", "", 0));
    }

    /**
     * Sends an accept message to the caller; nothing else is filled in.
     */
    public void callAccept(String to) {
        netRepo.sendCallMessage(new CallMessage(CallMessageType.accept, "", to, "", "", 0));
    }
}
