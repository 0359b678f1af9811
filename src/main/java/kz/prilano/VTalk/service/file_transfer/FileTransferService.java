/*
 * A base Android service that queues chat items for file transfer and processes them one at a time
 * on a worker thread, leaving the transfer itself to subclasses through transferFileInternal and
 * stopInternal. Callers send intents through the static transferFile and stopFile methods.
 * onStartCommand either starts a thread that enqueues the item or handles a stop request directly.
 * A lock on the service guards the queue and transferInProgress, so only one thread runs the
 * transfer loop at a time. The class also records statuses in the database, broadcasts them on
 * EventBus and manages the foreground notification with throttled progress updates.
 */
package kz.prilano.VTalk.service.file_transfer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.api.Preferences;
import kz.prilano.VTalk.api.PreferencesKt;
import kz.prilano.VTalk.api.database.DataHelper;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.Events.FileStatusEvent;
import kz.prilano.VTalk.core.Events.ForegroundProgressEvent;
import kz.prilano.VTalk.core.Events.ForegroundStartEvent;
import kz.prilano.VTalk.core.Events.ForegroundStopEvent;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.CurrentState;
import kz.prilano.VTalk.utils.SimpleUtilsKt;
import kz.prilano.VTalk.utils.Utils;

public abstract class FileTransferService extends Service implements Constants {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Read without the lock by the getter and the log line, and written under the lock in
     * transferFile and hasTransferItems.
     */
    protected volatile boolean transferInProgress;
    /**
     * The head of the list is the item being transferred. The list is changed only while holding
     * the service lock.
     */
    protected ArrayList<ChatItem> transferItems;
    protected long transferChatId;
    /**
     * Set by stopTransferFile for the current item and checked by the subclass transfer loop.
     */
    protected boolean isTransferAbort;
    protected int transferMax = 100;
    protected int transferProgress;

    private NotificationCompat.Builder builder;
    /**
     * Set to the instance most recently created in onCreate.
     */
    private static FileTransferService fileTransferService;
    protected CurrentState currentState;
    protected ContactManager contactManager;
    protected DataHelper dataHelper;
    protected Preferences preferences;

    public FileTransferService() {
        this.transferItems = new ArrayList<>();
    }

    /**
     * The caller must hold the lock. Duplicates are matched by id: if an item with id 7 is already
     * queued, a second one is not added, false is returned, and no new loop starts.
     */
    private boolean addUnique( ChatItem chatItem ) {
        boolean add = true;
        for (ChatItem it : transferItems) {
            if ( it.getId() == chatItem.getId() ) {
                add = false;
                break;
            }
        }

        if (add) {
            transferItems.add( chatItem );
        }

        return add;
    }

    /**
     * Called on a new thread for each intent. Only a thread that adds a new item while no loop is
     * running starts the loop. Other threads just enqueue the item, and the running loop picks it
     * up.
     */
    protected void transferFile( ChatItem chatItem) {
        Log.i(TAG, "transferFile item add " + chatItem.getMessageText() + ", query size " + transferItems.size() + ", transfer in progress " + transferInProgress );
        boolean start;
        synchronized (this) {
            boolean succ = addUnique( chatItem );
            start = succ && !transferInProgress;
            if (start) {
                transferInProgress = true;
            }
        }
        if (start) {
            transferFileInternal();
        }
    }

    /**
     * Checked by the transfer loop; clears transferInProgress under the same lock as the adds, so
     * an item added as the loop ends starts a new transfer.
     */
    protected synchronized boolean hasTransferItems() {
        transferInProgress = !transferItems.isEmpty();
        return transferInProgress;
    }

    /**
     * A queued item that is not current is simply removed (first match only). The current item
     * gets the abort flag and the subclass stop. An unknown id has no effect.
     */
    protected void stopTransferFile(long chatId) {
        if ( transferChatId != chatId ) {
            synchronized (this) {
                for (int i = 0; i < transferItems.size(); i++) {
                    ChatItem chatItem = transferItems.get( i );
                    if ( chatItem.getId() == chatId ) {
                        transferItems.remove( chatItem );
                        return;
                    }
                }
            }
        }
        else {
            isTransferAbort = true;
            stopInternal();
        }
    }

    /**
     * For statuses 2, 4, 5 and 6, when the recipient is the currently open chat user, the current
     * Unix time is also saved as the read date. The event carries that date, or null when none was
     * set.
     */
    protected void setFileChatStatus(int status, long chatId, String toUser) {
        dataHelper.modifyMessageStatus(chatId, status);
        Long mdate = null;

        if (toUser.equals( contactManager.getChatUser() ) && SimpleUtilsKt.equalsToFirst( status, 2, 4, 5, 6 )) {
            mdate = Utils.getUnixTime();
            dataHelper.setMessageReadDate( chatId, mdate );
        }

        Log.i(TAG, "setFileChatStatus post " + status);
        EventBus.getDefault().post(new FileStatusEvent( chatId, status, mdate, toUser ) );
    }

    public long getTransferChatId() {
        return transferChatId;
    }

    public boolean isTransferAbort() {
        return isTransferAbort;
    }

    public int getTransferMax() {
        return transferMax;
    }

    public int getTransferProgress() {
        return transferProgress;
    }

    public boolean isTransferInProgress() {
        return transferInProgress;
    }

    protected abstract void transferFileInternal();
    protected abstract void stopInternal();

    public static FileTransferService getInstance() {
        return fileTransferService;
    }

    /**
     * Time in milliseconds of the last posted progress notification.
     */
    private long lastNotification = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        fileTransferService = this;
        currentState = CurrentState.Companion.getInstance(this);
        contactManager = currentState.getContactManager();
        dataHelper = currentState.getDataHelper();
        preferences = PreferencesKt.getPreferences(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            if ( intent.getBooleanExtra( "stop", false ) ) {
                long chatId = intent.getLongExtra( "fileChatId", 0 );
                this.stopTransferFile( chatId );
            }
            else {
                final ChatItem chatItem = (ChatItem) intent.getSerializableExtra( "chatItem" );
                if (chatItem != null) {
                    Thread thread = new Thread(() -> transferFile( chatItem ));
                    thread.start();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    protected static void transferFile( Context context, ChatItem chatItem, Class clazz ) {
        Intent service = new Intent(context, clazz);
        service.putExtra("chatItem", chatItem);
        context.startService(service);
    }

    protected static void stopFile( Context context, long chatId, Class clazz ) {
        Intent service = new Intent(context, clazz);
        service.putExtra("stop", true);
        service.putExtra( "fileChatId", chatId );
        context.startService(service);
    }

    /**
     * The builder is kept in a field so that the progress updates reuse it; a progress event must
     * therefore follow a start event.
     */
    public void executeEvent(ForegroundStartEvent event) {
        builder = new NotificationCompat.Builder(this);
        setBuilderParams( builder );

        Intent resultIntent = MainActivity.Companion.getLaunchIntent(this);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, event.hashCode(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent( resultPendingIntent );

        startForeground(
                event.foregroundId,
                builder.build() );
    }

    public void executeEvent(ForegroundProgressEvent event) {
        long now = System.currentTimeMillis();
        // Allows at most one update per 200 ms. For example, callbacks at 0, 50, 150 and 210 ms
        // after an earlier update long before post only at 0 and 210.
        if ( now - lastNotification >= 200 ) { // throttle notification updates
            lastNotification = System.currentTimeMillis();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                builder.setProgress( event.max, event.progress, false);
            }

            Intent resultIntent = MainActivity.Companion.getLaunchIntent(this);
            resultIntent.putExtra("from_notification", true);
            resultIntent.putExtra("user", event.user);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, event.user.hashCode(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_ONE_SHOT);
            builder.setContentIntent(resultPendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(event.foregroundId, builder.build());
        }
    }

    /**
     * Removes the foreground notification and ends the service.
     */
    public void executeEvent(ForegroundStopEvent event) {
        stopForeground( true );
        stopSelf();
    }

    protected abstract NotificationCompat.Builder setBuilderParams(NotificationCompat.Builder builder);
}
