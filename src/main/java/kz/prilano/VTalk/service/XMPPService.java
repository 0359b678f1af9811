/*
 * Runs background work against the shared XMPP connection for the rest of the app. Callers use the
 * static helpers at the bottom, each of which puts a numbered "task" and its extras into an Intent
 * and calls startService. onStartCommand reads them and runs the matching VTalkConnection call
 * through one switch on a new thread. Three Timer fields hold repeating jobs: message lock
 * cleanup, pinging one user or a list of users, and pinging the server; each start request
 * replaces the job before it. onCreate wires the collaborators and a process-wide SyncAdapter,
 * which onBind returns. onDestroy disconnects and cancels every timer.
 */
package kz.prilano.VTalk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.github.salomonbrys.kodein.TKodein;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.MyApp;
import kz.prilano.VTalk.api.Preferences;
import kz.prilano.VTalk.api.PreferencesKt;
import kz.prilano.VTalk.api.VTalkConnection;
import kz.prilano.VTalk.api.database.DataHelperKt;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.Events.ConnectionStatusAddListenerEvent;
import kz.prilano.VTalk.core.Events.ConnectionStatusRemoveListenerEvent;
import kz.prilano.VTalk.core.Events.GroupUserStatusEvent;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.core.SimpleVCard;
import kz.prilano.VTalk.gcm.GcmMessage;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.VTalk.repo.CurrentState;
import kz.prilano.VTalk.repo.Share;
import kz.prilano.VTalk.repo.ShareKt;
import kz.prilano.VTalk.sync.SyncAdapter;
import kz.prilano.VTalk.utils.Utils;
import kz.prilano.call.call.CallManager;

import org.jivesoftware.smackx.chatstates.ChatState;

/**
 * Сервис подключения к XMPP серверу.
 */
public class XMPPService extends Service implements Constants {

    /**
     * Process-wide Share object used as a mailbox next to the intent. Tasks 21, 26, 32 and 49 read
     * the SimpleVCard from it, not from the intent. The sendReadStatus helpers store unread
     * message ids in it before starting task 43. A caller must fill it before sending such a task.
     */
    protected Share share = ShareKt.getShare();

    /**
     * Repeating server ping from task 38. It is cancelled and replaced on each task-38 request and
     * is null while no ping runs.
     */
    private Timer pingServerTimer;
    /**
     * One field shared by task 35 (one user) and task 45 (a list of users). Starting either one
     * cancels whatever the other scheduled, so at most one user-ping schedule is live. Both tasks
     * and onDestroy change it only while holding the service monitor.
     */
    private Timer pingUserTimer;
    /**
     * Lock-cleanup timer driven by task 23 (startLockTimer / stopLockTimer). It is null when
     * stopped.
     */
    private Timer timer;
    private static final String TAG = "XMPPService";
    /**
     * Static, so one adapter serves the whole process and outlives single service instances. The
     * first onCreate creates it, and onBind hands out its binder.
     */
    private static SyncAdapter syncAdapter = null;
    /**
     * Monitor for the lazy creation of syncAdapter, so two onCreate calls cannot each build an
     * adapter.
     */
    private static final Object syncAdapterLock = new Object();

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");

        // Collaborators are resolved before any start command can arrive, because the worker
        // threads read them through the captured service reference.
        this.currentState = CurrentState.Companion.getInstance(this);
        this.vTalkConnection = VTalkConnection.getInstance(this);
        this.preferences = PreferencesKt.getPreferences(this);

        // The cast needs the application object to be MyApp; the typed Kodein container then
        // resolves the CallManager instance.
        TKodein kodein = ((MyApp) getApplicationContext()).getKodein().getTyped();

        callManager = kodein.instance(CallManager.class);

        super.onCreate();
        // The repeating alarm is scheduled only for a registered user, using the service time
        // stored in preferences.
        if (preferences.getRegistered()) {
            Utils.addAlarmTask(this, preferences.getServiceTime());
        }

        // Registration pairs with the unregister in onDestroy. Both onEvent handlers below are
        // found by the EventBus only through this call; sticky, so the main screen's status
        // listener request posted before this service existed still arrives.
        EventBus.getDefault().registerSticky(this);

        // Check and create under the shared lock: the first service instance creates the adapter,
        // and later instances reuse it.
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(this, true);
            }
        }
    }

    /**
     * Used by the task-35 timer every 5 s. succ is the ping result. lastActivity stays -1 when the
     * ping succeeded; otherwise it holds the value from getLastActive. Receivers match on the
     * action string.
     */
    final void sendUserStatusBroadcast(boolean succ, long lastActivity) {
        Intent intent = new Intent("kz.prilano.VTalk.onReceiveUserStatus");
        intent.putExtra("succ", succ);
        intent.putExtra("lastActivity", lastActivity);
        sendBroadcast(intent);
    }

    /**
     * Package-private so the worker thread and TimerTask bodies can reach it through the captured
     * service reference.
     */
    VTalkConnection vTalkConnection;

    /**
     * Refetched on every start command as well as in onCreate.
     */
    CurrentState currentState;

    private CallManager callManager;

    /**
     * Read by task 0 to decide whether to log in, and by the lock timer for the chat lock timeout.
     */
    Preferences preferences;

    /**
     * Принимает задачи (task) на выполнение асинхронно.
     *
     * @param intent  intent с номером задачи {@code task}
     * @param flags   необходимые флаги
     * @param startId необходимый id
     * @return режим перезапуска сервиса
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // currentState is fetched again on every call. The connection is fetched only when
        // missing, so an existing singleton reference is kept.
        this.currentState = CurrentState.Companion.getInstance(this);
        if (vTalkConnection == null) {
            this.vTalkConnection = VTalkConnection.getInstance(this);
        }

        // A null intent comes from the system restarting this START_STICKY service, so that case
        // defaults to task 1 (login). An intent without a "task" extra yields 0 instead, which the
        // worker handles apart.
        int taskNum = 1;
        if (intent != null) {
            taskNum = intent.getIntExtra("task", 0);
        }

        Log.i(TAG, "onStartCommand. task: " + taskNum);

        // Final copies are captured so the anonymous Runnable and TimerTasks can use the service
        // and the task number.
        final XMPPService service = this;
        final int finTask = taskNum;
        // Every start command gets its own thread and there is no queue. Tasks from calls made
        // back to back can run at the same time and finish in any order.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int task = finTask;
                // Task 0 becomes a login, but only for a registered user; otherwise the thread
                // returns without work. Example: an intent with no "task" extra gives 0, a
                // registered user turns it into 1, and login runs.
                if (task == 0) {
                    if (!service.preferences.getRegistered()) return;
                    task = 1;
                }
                Log.i(TAG, "thread started");
                switch (task) {
                    case 1:
                        // Login failures are printed and swallowed, so the thread ends quietly and
                        // the connection stays as it was.
                        try {
                            service.vTalkConnection.login();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 2:
                        // Cases that read intent are only reached with a non-null intent: a null
                        // intent always maps to task 1, which does not touch it.
                        ChatItem chatItem = (ChatItem) intent.getSerializableExtra("chatItem");
                        service.vTalkConnection.sendMessage(chatItem);
                        break;

                    case 11:
                        service.vTalkConnection.syncRoster();
                        break;

                    case 16:
                        service.vTalkConnection.iqGetPhoneBook();
                        break;

                    case 18:
                        // The status string comes from the "msg_text" extra.
                        String groupNickName = intent.getStringExtra("msg_text");
                        service.vTalkConnection.setStatus(groupNickName);
                        break;

                    case 19:
                        // The phone number arrives under the "phoneServerError" key, the same key
                        // the registerTel helper writes.
                        String tel = intent.getStringExtra("phoneServerError");
                        service.vTalkConnection.registerTel(tel);
                        break;

                    case 20:
                        String phoneServerError = intent.getStringExtra("phoneServerError");
                        // The SMS code travels with the phone number from registerTelSecret, under
                        // the keys that helper writes.
                        String secret = intent.getStringExtra("secret");
                        service.vTalkConnection.registerSecret(phoneServerError, secret);
                        break;

                    case 21:
                        // The vCard comes from Share, not from the intent, so setUserData callers
                        // must store it there first.
                        SimpleVCard vCard = service.share.getSimpleVCard();
                        service.vTalkConnection.setXMPPUserData(vCard);
                        break;

                    case 22:
                        service.vTalkConnection.getXMPPUserData();
                        break;

                    case 23:
                        try {
                            // The old lock timer is stopped first, so repeated start requests
                            // never stack schedules. A stop request (timerStatus false) only does
                            // this cancel.
                            boolean timerStatus = intent.getBooleanExtra("timerStatus", false);
                            if (service.timer != null) {
                                service.timer.cancel();
                                service.timer.purge();
                                service.timer = null;
                            }

                            if (timerStatus) {
                                service.timer = new Timer();
                                // First run at once, then every 1000 ms on the Timer's own thread.
                                // Each tick asks the data helper to clear lock messages using the
                                // chat lock timeout from preferences. It broadcasts only when
                                // something was removed: a count of 3 logs and broadcasts, a count
                                // of 0 does nothing.
                                service.timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        int clear = service.currentState.getDataHelper().clearLockMessages(service.preferences.getChatLockTimeout());
                                        if (clear > 0) {
                                            Log.i(TAG, "delete chat messages, count = " + clear);
                                            Intent intent = new Intent("kz.prilano.VTalk.onReceiveLockTimer");
                                            sendBroadcast(intent);
                                        }
                                    }
                                }, 0, 1000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 25:
                        service.vTalkConnection.getOfflineMessages();
                        break;

                    case 26:
                        // vCard, groupName, isBroadcast, user and similar locals are declared in
                        // the first case that needs them and reassigned in later cases, since the
                        // whole switch block is one scope.
                        vCard = service.share.getSimpleVCard();
                        String groupName = intent.getStringExtra("user");
                        // isBroadcast defaults to false when the extra is absent. The group
                        // requests below all read it the same way.
                        boolean isBroadcast = intent.getBooleanExtra("isBroadcast", false);
                        service.vTalkConnection.createGroupRequest(groupName, vCard, isBroadcast);
                        break;

                    case 27:
                        groupName = intent.getStringExtra("user");
                        isBroadcast = intent.getBooleanExtra("isBroadcast", false);
                        service.vTalkConnection.addGroupUsersRequest(groupName, isBroadcast);
                        break;

                    case 28:
                        // The group name comes from the "user" extra and is stored in the
                        // groupNickName local declared in case 18.
                        groupNickName = intent.getStringExtra("user");
                        isBroadcast = intent.getBooleanExtra("isBroadcast", false);
                        service.vTalkConnection.deleteGroupRequest(groupNickName, isBroadcast);
                        break;

                    case 29:
                        groupName = intent.getStringExtra("user");
                        isBroadcast = intent.getBooleanExtra("isBroadcast", false);
                        service.vTalkConnection.getUsersFromGroupRequest(groupName, isBroadcast);
                        break;

                    case 30:
                        groupName = intent.getStringExtra("user");
                        isBroadcast = intent.getBooleanExtra("isBroadcast", false);
                        service.vTalkConnection.delGroupUsersRequest(groupName, isBroadcast);
                        break;

                    case 31:
                        groupName = intent.getStringExtra("user");
                        isBroadcast = intent.getBooleanExtra("isBroadcast", false);
                        service.vTalkConnection.delGroupSelfRequest(groupName, isBroadcast);
                        break;

                    case 32:
                        groupName = intent.getStringExtra("user");
                        vCard = service.share.getSimpleVCard();
                        isBroadcast = intent.getBooleanExtra("isBroadcast", false);
                        service.vTalkConnection.modifyGroupRequest(groupName, vCard, isBroadcast);
                        break;

                    case 33:
                        // Only the broadcast flag is needed to list all groups.
                        isBroadcast = intent.getBooleanExtra("isBroadcast", false);
                        service.vTalkConnection.getAllGroupsRequest(isBroadcast);
                        break;

                    case 34:
                        String user = intent.getStringExtra("user");
                        // The result of getLastActive is not used here; this task only triggers
                        // the request.
                        service.vTalkConnection.getLastActive(user);
                        break;

                    case 35:
                        try {
                            boolean timerStatus = intent.getBooleanExtra("timerStatus", false);
                            // stopPingTimer sends no "user" extra, so finUser1 is null in that
                            // case; it is only used when a new timer starts.
                            final String finUser1 = intent.getStringExtra("user");
                            // The monitor is the service itself, the same one task 45 and
                            // onDestroy hold. Cancel-and-replace of pingUserTimer therefore never
                            // interleaves with them.
                            synchronized (service) {
                            if (service.pingUserTimer != null) {
                                service.pingUserTimer.cancel();
                                service.pingUserTimer.purge();
                                service.pingUserTimer = null;
                            }

                            if (timerStatus) {
                                service.pingUserTimer = new Timer();
                                // Runs at once, then every 5000 ms. The "/vtalk" resource is
                                // appended for the ping, and the last activity is fetched only on
                                // failure. Example: "a@host" pings "a@host/vtalk"; if that fails,
                                // getLastActive("a@host") is broadcast with succ false.
                                service.pingUserTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        boolean succ = service.vTalkConnection.pingUser(finUser1 + "/vtalk");
                                        long lastActivity = -1;
                                        if (!succ) {
                                            lastActivity = service.vTalkConnection.getLastActive(finUser1);
                                        }
                                        sendUserStatusBroadcast(succ, lastActivity);
                                    }
                                }, 0, 5000);
                            }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 36:
                        // The news offset defaults to 0 when the extra is missing.
                        int offset = intent.getIntExtra("newsOffset", 0);
                        service.vTalkConnection.getNews(offset);
                        break;

                    case 37:
                        user = intent.getStringExtra("user");
                        // Loads the avatar for the user named in the "user" extra.
                        service.vTalkConnection.loadAvatar(user);
                        break;

                    case 38:
                        try {
                            boolean timerStatus = intent.getBooleanExtra("timerStatus", false);
                            // Same cancel-then-maybe-restart pattern as the other timers: any
                            // earlier server ping is stopped before a new one is scheduled.
                            if (service.pingServerTimer != null) {
                                service.pingServerTimer.cancel();
                                service.pingServerTimer.purge();
                                service.pingServerTimer = null;
                            }

                            if (timerStatus) {
                                service.pingServerTimer = new Timer();
                                // Server ping at once, then every 20000 ms, on the Timer thread.
                                service.pingServerTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        service.vTalkConnection.pingServer();
                                    }
                                }, 0, 20000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 40:
                        // Exit and enter presence (tasks 40 and 41) take no extras.
                        service.vTalkConnection.sendExitPresence();
                        break;

                    case 41:
                        service.vTalkConnection.sendEnterPresence();
                        break;

                    case 42:
                        user = intent.getStringExtra("user");
                        // ChatState is Smack's enum, passed through the intent as a Serializable
                        // by the sendChatState helper.
                        ChatState chatState = (ChatState) intent.getSerializableExtra("chatState");
                        service.vTalkConnection.sendChatState(user, chatState);
                        break;

                    case 43:
                        user = intent.getStringExtra("user");
                        // The message ids to mark read are not in the intent; the sendReadStatus
                        // helpers put them into Share before starting this task.
                        service.vTalkConnection.sendReadStatus(user);
                        break;

                    case 45:
                        try {
                            boolean timerStatus = intent.getBooleanExtra("timerStatus", false);
                            // A null list is only harmless on the stop path, where no timer is
                            // created; startGroupPingTimer always supplies one.
                            final ArrayList<String> finUser = intent.getStringArrayListExtra("user");
                            // Uses the same field and monitor as task 35, so starting a group ping
                            // ends a single-user ping, and the reverse.
                            synchronized (service) {
                            if (service.pingUserTimer != null) {
                                service.pingUserTimer.cancel();
                                service.pingUserTimer.purge();
                                service.pingUserTimer = null;
                            }

                            if (timerStatus) {
                                service.pingUserTimer = new Timer();
                                // One pass over the whole list every 10000 ms, starting at once.
                                // Each user's result is posted as a GroupUserStatusEvent, not
                                // broadcast. Example: ["a","b"] yields two pings and two events
                                // per tick, in list order, with lastActivity -1 for whoever
                                // answered.
                                service.pingUserTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        for (String finUser1 : finUser) {
                                            boolean succ = service.vTalkConnection.pingUser(finUser1 + "/vtalk");
                                            long lastActivity = -1;
                                            if (!succ) {
                                                lastActivity = service.vTalkConnection.getLastActive(finUser1);
                                            }
                                            EventBus.getDefault().post(new GroupUserStatusEvent(finUser1, lastActivity, succ));
                                        }
                                    }
                                }, 0, 10000);
                            }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;

                    case 46:
                        service.vTalkConnection.registerGcm();
                        break;

                    case 47:
                        // The feedback text comes from the "feedback_message" extra set by
                        // sendFeedback.
                        String messageText = intent.getStringExtra("feedback_message");
                        service.vTalkConnection.sendFeedback(messageText);
                        break;

                    case 48:
                        // GcmMessage crosses the intent as a Serializable, put there by
                        // receiveGcm.
                        GcmMessage gcmMessage = (GcmMessage) intent.getSerializableExtra("gcmMessage");
                        service.vTalkConnection.receiveGcm(gcmMessage);
                        break;

                    case 49:
                        // The group avatar data is taken from the vCard in Share; the group name
                        // comes from "user".
                        vCard = service.share.getSimpleVCard();
                        String username = intent.getStringExtra("user");
                        service.vTalkConnection.saveGroupAva(username, vCard);
                        break;

                    case 50:
                        String username1 = intent.getStringExtra("user");
                        // Maps the user name to its ContactItem through the contact manager, then
                        // loads that contact's vCard data.
                        service.vTalkConnection.vCardLoadSingleContactData(service.currentState.getContactManager().getContactItem(username1));
                        break;

                    case 51:
                        String blocking = intent.getStringExtra("user");
                        service.vTalkConnection.banUser(blocking);
                        break;

                    case 52:
                        String blockingRemove = intent.getStringExtra("user");
                        service.vTalkConnection.unbanUser(blockingRemove);
                        break;

                    case 53:
                        service.vTalkConnection.singleTimeRefreshUserData();
                        // No extras; a one-off refresh of the user's data.
                        break;

                    case 54:
                        String curr = intent.getStringExtra("user");
                        // The connection sends the contact-refresh broadcast for the name in
                        // "user".
                        service.vTalkConnection.sendRefreshContactBroadcast(curr);
                        break;

                    case 55:
                        service.vTalkConnection.getRssList();
                        break;

                    case 56:
                        service.vTalkConnection.getNewsUpdate();
                        break;

                    case 57:
                        user = intent.getStringExtra("user");
                        String packetId = intent.getStringExtra("packetId");
                        // Delete and modify share one control-message call. Delete passes empty
                        // text with action "delete"; modify (task 58) passes the new text with
                        // action "modify".
                        service.vTalkConnection.sendControlMessage(user, packetId, "", "delete");
                        break;

                    case 58:
                        user = intent.getStringExtra("user");
                        packetId = intent.getStringExtra("packetId");
                        messageText = intent.getStringExtra("msg_text");
                        service.vTalkConnection.sendControlMessage(user, packetId, messageText, "modify");
                        break;

                    case 59:
                        groupName = intent.getStringExtra("user");
                        isBroadcast = intent.getBooleanExtra("isBroadcast", false);
                        // Admin grant and revoke (task 60) read the target from "user" and the
                        // broadcast flag the same way as the group requests.
                        service.vTalkConnection.setUserAdminRequest(groupName, isBroadcast);
                        break;

                    case 60:
                        groupName = intent.getStringExtra("user");
                        isBroadcast = intent.getBooleanExtra("isBroadcast", false);
                        service.vTalkConnection.unsetUserAdminRequest(groupName, isBroadcast);
                        break;

                    case 61:
                        String to = intent.getStringExtra("to");
                        String room = intent.getStringExtra("room");
                        // Call setup reads the peer from "to" and the room from "room"; dismiss
                        // and accept below reuse "to".
                        service.vTalkConnection.call(to, room);
                        break;

                    case 62:
                        to = intent.getStringExtra("to");
                        // A missing "busy" extra counts as false.
                        Boolean busy = intent.getBooleanExtra("busy", false);
                        service.vTalkConnection.callDismiss(to, busy);
                        break;

                    case 63:
                        to = intent.getStringExtra("to");
                        service.vTalkConnection.callAccept(to);
                        break;

                    case 64:
                        user = intent.getStringExtra("user");
                        service.vTalkConnection.loadUser(user);
                        break;

                    // Unknown task numbers are ignored and the thread ends without work.
                    default:
                        break;
                }
            }
        });

        // onStartCommand returns at once while the work runs on the new thread.
        thread.start();

        // START_STICKY lets the system recreate the service after it is killed; the restart
        // delivers a null intent, which maps to login above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.w(TAG, "onBind called");
        // onCreate always runs before onBind, so syncAdapter is set by now; the binder belongs to
        // the shared adapter.
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        // Unregistered first, so no UI listener events reach a service that is shutting down.
        EventBus.getDefault().unregister(this);

        // A failed disconnect is printed and swallowed, so the timers below are still cancelled.
        try {
            vTalkConnection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The lock timer and both ping timers are stopped here.
        synchronized (this) {
            if (pingServerTimer != null) {
                pingServerTimer.cancel();
                pingServerTimer.purge();
                pingServerTimer = null;
            }
            if (pingUserTimer != null) {
                pingUserTimer.cancel();
                pingUserTimer.purge();
                pingUserTimer = null;
            }
        }
        // The lock timer is changed without the monitor, the same way task 23 changes it.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * Отправляет состояние набора сообщения собеседнику{@code user}.
     *
     * @param context контекст
     * @param user    собеседник
     * @param state   состояние
     */
    public static void sendChatState(Context context, String user, ChatState state) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 42);
        intent.putExtra("user", user);
        intent.putExtra("chatState", state);
        context.startService(intent);
    }

    /**
     * Отправляет состояние прочтения сообщений группы{@code user}.
     *
     * @param context контекст
     * @param user    группа пользователей
     */
    public static void sendReadStatus(Context context, String user) {
        // Finds the contact id for user, takes that contact's unread message ids from the database
        // and stores them in Share for task 43. The ids must be in Share before startService runs,
        // because the worker reads them later.
        ContactManager contactManager = ContactManagerKt.getContactManager(context);
        int i = contactManager.getUserId(user);
        ArrayList<String> list = DataHelperKt.getDataHelper(context).getUnreadMessages(i);

        Share share = ShareKt.getShare();
        share.setUnreadMessages(list);

        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 43);
        intent.putExtra("user", user);
        context.startService(intent);

        // Local state is marked read right after the request is queued, without waiting for the
        // send. The launcher badge is then reset to the remaining new-message count.
        contactManager.setNewMessagesRead(i);
        Utils.setBadge(context.getApplicationContext(), contactManager.getNewMessagesCount());
    }

    /**
     * Отправляет состояние прочтения сообщения {@code id} собеседнику {@code user}.
     *
     * @param context контекст
     * @param user    собеседник
     * @param id      id сообщения
     */
    public static void sendReadStatus(Context context, String user, String id) {
        // Single-message variant: one id goes into Share. It does no local read marking and no
        // badge update, unlike the group form.
        ArrayList<String> list = new ArrayList<>();
        list.add(id);
        final Share share = ShareKt.getShare();
        share.setUnreadMessages(list);

        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 43);
        intent.putExtra("user", user);
        context.startService(intent);
    }

    /**
     * Отправляет запрос на получение оффлайн сообщений.
     *
     * @param context контекст
     */
    public static void getOffline(Context context) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 25);
        context.startService(intent);
    }

    /**
     * Запускает таймер защиты чата.
     *
     * @param context контекст
     */
    public static void startLockTimer(Context context) {
        // Start and stop share task 23 and differ only by timerStatus.
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 23);
        intent.putExtra("timerStatus", true);
        context.startService(intent);
    }

    /**
     * Останавливает таймер защиты чата
     *
     * @param context контекст
     */
    public static void stopLockTimer(Context context) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 23);
        intent.putExtra("timerStatus", false);
        context.startService(intent);
    }

    /**
     * Отправить сообщение.
     *
     * @param context  контекст
     * @param chatItem сообщение
     */
    public static void sendMessage(Context context, ChatItem chatItem) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 2);
        intent.putExtra("chatItem", chatItem);
        context.startService(intent);
    }

    /**
     * Зарегистрировать телефон на сервере{@code tel}.
     *
     * @param context контекст
     * @param tel     телефон
     */
    public static void registerTel(Context context, String tel) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 19);
        // The phone number travels under the "phoneServerError" key, which case 19 reads.
        intent.putExtra("phoneServerError", tel);
        context.startService(intent);
    }

    /**
     * Зарегистрировать телефон на сервере.
     *
     * @param context     контекст
     * @param phoneServer телефон
     * @param secret      код из СМС
     */
    public static void registerTelSecret(Context context, String phoneServer, String secret) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 20);
        // Phone and SMS code are read back in case 20 under these same keys.
        intent.putExtra("phoneServerError", phoneServer);
        intent.putExtra("secret", secret);
        context.startService(intent);
    }

    /**
     * Регистрация на Google Cloud Messaging.
     *
     * @param context контекст
     */
    public static void registerGcm(Context context) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 46);
        context.startService(intent);
    }

    /**
     * Отправить сообщение обратной связи.
     *
     * @param context   контекст
     * @param tasksInfo текст сообщения обратной связи
     */
    public static void sendFeedback(Context context, String tasksInfo) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 47);
        intent.putExtra("feedback_message", tasksInfo);
        context.startService(intent);
    }

    /**
     * Получить события.
     *
     * @param context   контекст
     * @param offlineId смещение
     */
    public static void getNews(Context context, int offlineId) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 36);
        // The offset becomes the "newsOffset" extra; case 36 falls back to 0 if it is missing.
        intent.putExtra("newsOffset", offlineId);
        context.startService(intent);
    }

    /**
     * Обновить события.
     *
     * @param context контекст
     */
    public static void getNewsUpdate(Context context) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 56);
        context.startService(intent);
    }

    /**
     * Обновить rss-ленты.
     *
     * @param context контекст
     */
    public static void getRssList(Context context) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 55);
        context.startService(intent);
    }

    /**
     * Запустить поток соединения с xmpp сервером.
     *
     * @param context контекст
     */
    public static void login(Context context) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 1);
        context.startService(intent);
    }

    /**
     * Принять сообщение GCM{@code gcmMessage}.
     *
     * @param context    контекст
     * @param gcmMessage сообщение
     */
    public static void receiveGcm(Context context, GcmMessage gcmMessage) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 48);
        // The message must stay Serializable to pass through the intent.
        intent.putExtra("gcmMessage", gcmMessage);
        context.startService(intent);
    }

    /**
     * Отправить данные пользователя на сервер.
     *
     * @param context контекст
     */
    public static void setUserData(Context context) {
        Intent intent = new Intent(context, XMPPService.class);
        // The vCard for task 21 is read from Share, not carried here.
        intent.putExtra("task", 21);
        context.startService(intent);
    }

    /**
     * Получить данные пользователя с сервера.
     *
     * @param context контекст
     */
    public static void getUserData(Context context) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 22);
        context.startService(intent);
    }

    /**
     * Однократное обновление данных пользователя.
     *
     * @param context контекст
     */
    public static void singleUpdateUserData(Context context) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 53);
        context.startService(intent);
    }

    /**
     * Загрузить данные пользователя {@code user} с сервера.
     *
     * @param context контекст
     * @param user    имя пользователя
     */
    public static void updateUserData(Context context, String user) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 50);
        intent.putExtra("user", user);
        context.startService(intent);
    }

    /**
     * Пользователь {@code user} обновлен.
     *
     * @param context контекст
     * @param user    имя пользователя
     */
    public static void userUpdated(Context context, String user) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 54);
        intent.putExtra("user", user);
        context.startService(intent);
    }

    /**
     * Создать группу.
     *
     * @param context     контекст
     * @param isBroadcast признак рассылки
     */
    public static void createGroup(Context context, boolean isBroadcast) {
        // Task 26 takes the vCard for the new group from Share, so it must be stored before this
        // call.
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 26);
        intent.putExtra("isBroadcast", isBroadcast);
        context.startService(intent);
    }

    /**
     * Удалить группу.
     *
     * @param context     контекст
     * @param user        имя группы
     * @param isBroadcast признак рассылки
     */
    public static void deleteGroup(Context context, String user, boolean isBroadcast) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 28);
        intent.putExtra("user", user);
        intent.putExtra("isBroadcast", isBroadcast);
        context.startService(intent);
    }

    /**
     * Обновить список групп.
     *
     * @param context     контекст
     * @param isBroadcast признак рассылки
     */
    public static void refreshGroups(Context context, boolean isBroadcast) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 33);
        intent.putExtra("isBroadcast", isBroadcast);
        context.startService(intent);
    }

    /**
     * Добавить участника {@code user} в группу.
     *
     * @param context     контекст
     * @param user        имя участника
     * @param isBroadcast признак рассылки
     */
    public static void addGroupUser(Context context, String user, boolean isBroadcast) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 27);
        intent.putExtra("user", user);
        intent.putExtra("isBroadcast", isBroadcast);
        context.startService(intent);
    }

    /**
     * Получить список участников группы.
     *
     * @param context     контекст
     * @param user        имя группы
     * @param isBroadcast признак рассылки
     */
    public static void getUsersFromGroup(Context context, String user, boolean isBroadcast) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 29);
        intent.putExtra("user", user);
        intent.putExtra("isBroadcast", isBroadcast);
        context.startService(intent);
    }

    /**
     * Удалить из группы участника.
     *
     * @param context     контекст
     * @param user        имя участника
     * @param isBroadcast признак рассылки
     */
    public static void deleteGroupUser(Context context, String user, boolean isBroadcast) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 30);
        intent.putExtra("user", user);
        intent.putExtra("isBroadcast", isBroadcast);
        context.startService(intent);
    }

    /**
     * Предоставить пользователю {@code user} права администратора.
     *
     * @param context     контекст
     * @param user        имя пользователя
     * @param isBroadcast признак рассылки
     */
    public static void setUserAdmin(Context context, String user, boolean isBroadcast) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 59);
        intent.putExtra("user", user);
        intent.putExtra("isBroadcast", isBroadcast);
        context.startService(intent);
    }

    /**
     * Лишить пользователя {@code user} прав администратора.
     *
     * @param context     контекст
     * @param user        имя пользователя
     * @param isBroadcast признак рассылки
     */
    public static void unsetUserAdmin(Context context, String user, boolean isBroadcast) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 60);
        intent.putExtra("user", user);
        intent.putExtra("isBroadcast", isBroadcast);
        context.startService(intent);
    }

    /**
     * Удалить из группы себя.
     *
     * @param context     контекст
     * @param user        имя группы
     * @param isBroadcast признак рассылки
     */
    public static void deleteGroupSelf(Context context, String user, boolean isBroadcast) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 31);
        intent.putExtra("user", user);
        intent.putExtra("isBroadcast", isBroadcast);
        context.startService(intent);
    }

    /**
     * Изменить данные группы.
     *
     * @param context     контекст
     * @param user        имя группы
     * @param isBroadcast признак рассылки
     */
    public static void modifyGroup(Context context, String user, boolean isBroadcast) {
        Intent intent = new Intent(context, XMPPService.class);
        // Like createGroup, task 32 reads the group's vCard from Share.
        intent.putExtra("task", 32);
        intent.putExtra("user", user);
        intent.putExtra("isBroadcast", isBroadcast);
        context.startService(intent);
    }

    /**
     * Сканировать адресную книгу и синхронизировать с сервером.
     *
     * @param context контекст
     */
    public static void scanBook(Context context) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 16);
        context.startService(intent);
    }

    /**
     * Сохранить аватар группы.
     *
     * @param context контекст
     * @param group   имя группы
     */
    public static void saveGroupAva(Context context, String group) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 49);
        intent.putExtra("user", group);
        context.startService(intent);
    }

    /**
     * Запустить таймер проверки пользователей группы{@code user}.
     *
     * @param context контекст
     * @param user    имена пользователей
     */
    public static void startGroupPingTimer(Context context, ArrayList<String> user) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 45);
        intent.putExtra("timerStatus", true);
        // Passed as a string ArrayList extra and read back with getStringArrayListExtra in case
        // 45.
        intent.putExtra("user", user);
        context.startService(intent);
    }

    /**
     * Остановить таймер проверки пользователей группы.
     *
     * @param context контекст
     */
    public static void stopGroupPingTimer(Context context) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 45);
        // Stop sends no list; case 45 only cancels the current pingUserTimer.
        intent.putExtra("timerStatus", false);
        context.startService(intent);
    }

    /**
     * Запустить таймер проверки пользователя {@code user}.
     *
     * @param context контекст
     * @param user    имена пользователя
     */
    public static void startPingTimer(Context context, String user) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 35);
        intent.putExtra("timerStatus", true);
        // Starting this replaces any group ping, since both use pingUserTimer.
        intent.putExtra("user", user);
        context.startService(intent);
    }

    /**
     * Остановить таймер проверки пользователя.
     *
     * @param context контекст
     */
    public static void stopPingTimer(Context context) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 35);
        // Sent without a user, so case 35 only cancels.
        intent.putExtra("timerStatus", false);
        context.startService(intent);
    }

    /**
     * Удалить сообщение.
     *
     * @param context   контекст
     * @param user      собеседник
     * @param packetId  id сообщения
     */
    public static void sendDeleteMessageRequest(Context context, String user, String packetId) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 57);
        intent.putExtra("user", user);
        // The packet id names the message to delete; case 57 sends it with action "delete".
        intent.putExtra("packetId", packetId);
        context.startService(intent);
    }

    /**
     * Изменить сообщение.
     *
     * @param context   контекст
     * @param user      собеседник
     * @param packetId  id сообщения
     * @param msg_text  текст сообщения
     */
    public static void sendModifyMessageRequest(Context context, String user, String packetId, String msg_text) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 58);
        intent.putExtra("user", user);
        intent.putExtra("packetId", packetId);
        // The new text goes into "msg_text", which case 58 sends with action "modify".
        intent.putExtra("msg_text", msg_text);
        context.startService(intent);
    }

    /**
     * Заблокировать пользователя.
     *
     * @param context контекст
     * @param user    имя пользователя
     */
    public static void blockUserRequest(Context context, String user) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 51);
        intent.putExtra("user", user);
        context.startService(intent);
    }

    /**
     * Разблокировать пользователя.
     *
     * @param context контекст
     * @param user    имя пользователя
     */
    public static void unblockUserRequest(Context context, String user) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 52);
        intent.putExtra("user", user);
        context.startService(intent);
    }

    /**
     * Загрузить данные пользователя с сервера.
     *
     * @param context контекст
     * @param user    имя пользователя
     */
    public static void loadUser(Context context, String user) {
        Intent intent = new Intent(context, XMPPService.class);
        intent.putExtra("task", 64);
        intent.putExtra("user", user);
        context.startService(intent);
    }

    /**
     * Создать listener для соединения с сервером.
     *
     * @param event событие из UI
     */
    @SuppressWarnings("unused")
    public void onEvent(ConnectionStatusAddListenerEvent event) {
        // Called by the EventBus through the registration in onCreate. It goes through the
        // connection singleton rather than the field, so it works even before onStartCommand has
        // run.
        VTalkConnection.getInstance(XMPPService.this).addConnectionStatusListener();
    }

    /**
     * Удалить listener для соединения с сервером.
     *
     * @param event событие из UI
     */
    @SuppressWarnings("unused")
    public void onEvent(ConnectionStatusRemoveListenerEvent event) {
        // The counterpart of the add handler, removing the connection status listener through the
        // same singleton.
        VTalkConnection.getInstance(XMPPService.this).removeConnectionStatusListener();
    }
}
