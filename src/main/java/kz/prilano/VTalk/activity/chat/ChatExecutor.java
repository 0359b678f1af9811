/*
 * Holds the state and actions behind one chat screen for a host BaseActivity, which calls its
 * lifecycle methods and passes ChatCallback objects that reflect each change in the list. The
 * in-memory items list is the shared model. initItems and scroll load database pages into it, and
 * sendMessageText and sendFile append outgoing messages. Broadcasts and events from XMPPService
 * and the transfer services edit it in place before the matching adapter callback runs. Attachment
 * actions start activities for result, and onActivityResult routes each request code either into a
 * confirm dialog or straight into sending. Selection flags on the items drive the action-mode menu
 * and its actions, replyChatItem and modifyChatItem decide how the next text is sent, and onCreate
 * must run first because it reads the contact that later calls dereference.
 */
package kz.prilano.VTalk.activity.chat;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.MyApp;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.ScrollDirection;
import kz.prilano.VTalk.Tabs;
import kz.prilano.VTalk.activity.chat.model.ListPosSave;
import kz.prilano.VTalk.activity.chat.model.ListPosScroll;
import kz.prilano.VTalk.activity.contact_info.InfoActivity;
import kz.prilano.VTalk.activity.file_explorer.FileExplorerActivity;
import kz.prilano.VTalk.activity.gallery.album_view.AlbumActivity;
import kz.prilano.VTalk.activity.gallery.result_view.ResultItem;
import kz.prilano.VTalk.activity.group_info.GroupInfoActivity;
import kz.prilano.VTalk.activity.image_viewer.ImageViewerActivity;
import kz.prilano.VTalk.activity.main.MainActivity;
import kz.prilano.VTalk.activity.view_geopos.ViewGeoposActivity;
import kz.prilano.VTalk.api.Preferences;
import kz.prilano.VTalk.api.PreferencesKt;
import kz.prilano.VTalk.api.database.DataHelper;
import kz.prilano.VTalk.base.BaseActivity;
import kz.prilano.VTalk.base.permissions.PermHelper;
import kz.prilano.VTalk.core.AudioPlayer;
import kz.prilano.VTalk.core.ChatContactItem;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.ChatItemCompress;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.EndlessScrollListener;
import kz.prilano.VTalk.core.Events.FileCompressEvent;
import kz.prilano.VTalk.core.Events.FileStatusEvent;
import kz.prilano.VTalk.core.GeoposItem;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.core.StartChatItems;
import kz.prilano.VTalk.core.VoiceRecorder;
import kz.prilano.VTalk.dialog.HelpActivity;
import kz.prilano.VTalk.dialog.PictureCompressActivity;
import kz.prilano.VTalk.dialog.SendFileDialog;
import kz.prilano.VTalk.repo.ActionSendRepo;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.ContactManagerKt;
import kz.prilano.VTalk.repo.CurrentState;
import kz.prilano.VTalk.repo.Share;
import kz.prilano.VTalk.repo.ShareKt;
import kz.prilano.VTalk.service.XMPPService;
import kz.prilano.VTalk.service.file_transfer.FileReceiveService;
import kz.prilano.VTalk.service.file_transfer.FileSendService;
import kz.prilano.VTalk.utils.BitmapUtils;
import kz.prilano.VTalk.utils.IntentUtils;
import kz.prilano.VTalk.utils.Utils;
import kz.prilano.call.call.CallManager;
import kz.prilano.call.call.ContextUtilsKt;
import kz.prilano.call.call.VersionUtilsKt;

import org.jivesoftware.smackx.chatstates.ChatState;

import static kz.prilano.VTalk.utils.SimpleUtilsKt.equalsToFirst;

@Deprecated
public class ChatExecutor implements Constants {

    private final String TAG = Utils.getTag(this);

    /**
     * Host screen; used as the Context for services, as the launcher for child activities and
     * permission requests, and as the source of the intent read in onCreate.
     */
    private BaseActivity context;
    /**
     * Chat partner's identifier from the "user" intent extra; incoming intents and events are
     * compared with it so that only this chat's traffic touches items.
     */
    private String user;
    /**
     * Id of the message to open at. It starts from the "fileChatId" extra (-1 when absent), is
     * reset to -1 on restore and by reload, and is replaced by loadItems when the database reports
     * an id of 0 or more; initListPos scrolls to it.
     */
    private long chatId;
    /**
     * Tri-state cache: null means not yet computed, so lastMessageLoaded() derives it once; reload
     * and highLightMessage set it directly.
     */
    private Boolean lastMessageLoaded;
    private Preferences preferences;
    private DataHelper dataHelper;
    private ContactManager contactManager;
    private ActionSendRepo actionSendRepo;
    /**
     * Saved scroll anchor as a message id plus pixel offset rather than a list index, so the
     * position survives reloading items; when set, initItems loads around its id and initListPos
     * scrolls to it.
     */
    private ListPosSave listPosSave;
    /**
     * In-memory copy of the adapter's rows; changes here are paired with NotifyAdapter or
     * AdapterItems calls so that the list and the adapter stay aligned by index.
     */
    private ArrayList<ChatItem> items = new ArrayList<>();
    /**
     * Last chat state reported by the partner; while it is inactive, a successful ping shows
     * online, and any other state keeps the subtitle set by userChatStateReceive.
     */
    private ChatState userChatState = ChatState.inactive;
    private ContactItem contactItem;
    private Share share = ShareKt.getShare();
    /**
     * Set while a scroll page load runs, so an overlapping scroll request cancels itself in
     * onPreExecute; cleared in onPostExecute.
     */
    boolean scrollLock = false;
    /**
     * Target file for the camera photo, kept in the instance state because the activity may be
     * recreated before RESULT_PHOTO arrives.
     */
    private String photoPath;
    /**
     * Database id of the chat partner, used as the receiver id of outgoing items and for paging
     * and draft lookups.
     */
    private int userId;
    /**
     * Id of the signed-in account; outgoing items use it as the sender, and comparing a message's
     * sender id with it separates own messages from received ones.
     */
    private int connectionUserId;
    /**
     * Chat state last sent to the partner; sendChatState compares against it so that the same
     * state is not sent twice in a row.
     */
    private ChatState currentChatState;
    private CurrentState currentState;
    /**
     * True when the screen was opened from a notification; back navigation then opens the main
     * screen on the matching tab before finishing.
     */
    private boolean fromNotif;
    /**
     * Copied from the contact; new outgoing items carry it, and lockReceive later hides locked
     * items once their read date plus the lock timeout has passed.
     */
    private boolean lock;
    /**
     * Non-null while replying; its id becomes the replyId of the next text or file sent, after
     * which reply mode ends.
     */
    private ChatItem replyChatItem;
    /**
     * Non-null while editing; the next sendMessageText edits this item instead of creating a new
     * one.
     */
    private ChatItem modifyChatItem;
    private VoiceRecorder voiceRecorder;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; contact
     * picking uses request code 2, written as a literal in attachContactStart and in its case.
     */
    private static final int RESULT_PHOTO = 1;
    private static final int RESULT_GALLERY = 3;
    private static final int RESULT_VIDEO = 4;
    private static final int RESULT_FILE = 6;
    private static final int RESULT_QR = 7;
    private static final int RESULT_COMPRESS = 8;
    private static final int RESULT_GEOPOS = 9;
    private static final int RESULT_CONFIRM_FILE = 10;

    /**
     * Only gathers collaborators from CurrentState, preferences and Kodein; onCreate must still
     * run to read the intent and the contact.
     */
    public ChatExecutor(BaseActivity context) {
        this.context = context;
        currentState = CurrentState.Companion.getInstance(context);
        contactManager = currentState.getContactManager();
        dataHelper = currentState.getDataHelper();
        preferences = PreferencesKt.getPreferences(context);
        actionSendRepo = MyApp.Companion.getTKodein().instance(ActionSendRepo.class);
    }

    /**
     * Reads the target contact and the start position from the launching intent. userId and lock
     * keep their defaults of 0 and false when ContactManager returns no contact.
     */
    public void onCreate(Bundle savedInstanceState) {
        fixStatusBarForKitkat();
        connectionUserId = contactManager.getConnectionUserId();
        Intent intent = context.getIntent();
        user = intent.getStringExtra("user");
        contactItem = contactManager.getContactItem(user);
        if (contactItem != null) {
            userId = contactItem.getId();
            lock = contactItem.isLock();
        }
        fromNotif = intent.getBooleanExtra("from_notification", false);
        if (fromNotif) {
            // Marks the conversation as opened, writing the same value 2 that openConversation
            // writes, when the user arrives from a notification.
            contactManager.setContactConversation(user, 2);
        }

        chatId = intent.getLongExtra("fileChatId", -1);
        // After recreation, the saved scroll anchor wins over the notification target: chatId
        // becomes -1, so initItems loads around listPosSave, or the newest page when no anchor was
        // saved.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("path");
            listPosSave = (ListPosSave) savedInstanceState.getSerializable("pos");
            chatId = -1;
        }
        voiceRecorder = new VoiceRecorder();
    }

    /**
     * Registers this chat as the visible one, clears its notification and starts per-type timers
     * and member fetches; onPause undoes the chat user, ping timer and lock timer steps.
     */
    public void onResume() {
        contactManager.setChatUser(user);
        Utils.cancelNotification(context, userId);
        // The ping timer runs only for user type 1, the same type for which chat states and
        // presence are handled elsewhere in this class.
        if (contactItem.getUserType() == 1) {
            XMPPService.startPingTimer(context, user);
        }
        // Goes through sendChatState, so a resume sends nothing if active was already the last
        // state sent.
        sendChatState(ChatState.active);
        XMPPService.startLockTimer(context);
        Utils.disableInactiveForeground(context);
        // Groups and type 4 contacts both request their member lists, differing only in the
        // boolean; the answer arrives later in groupUsersReceive.
        if (ContactManagerKt.isGroup(contactItem)) {
            XMPPService.getUsersFromGroup(context, user, false);
        } else if (contactItem.getUserType() == 4) {
            XMPPService.getUsersFromGroup(context, user, true);
        }
    }

    /**
     * Sends gone, stops the timers, and records the first visible row as a message id plus offset
     * so that a later reload can find it again.
     */
    public void onPause(ListPosScroll listPosScroll) {
        sendChatState(ChatState.gone);
        if (contactItem.getUserType() == 1) {
            XMPPService.stopPingTimer(context);
        }
        contactManager.setChatUser(null);
        XMPPService.stopLockTimer(context);

        // The guard keeps pos inside items: for example, pos 5 with only 3 items loaded, or pos -1
        // from an empty list, leaves the previous anchor unchanged.
        if (items.size() > listPosScroll.pos && listPosScroll.pos >= 0) {
            listPosSave = new ListPosSave(items.get(listPosScroll.pos).getId(), listPosScroll.offset);
        }
    }

    /**
     * The anchor goes into the bundle only when the list is not at the bottom. A restore without
     * "pos" leaves listPosSave null, and with chatId reset to -1 initListPos scrolls to the
     * bottom.
     */
    public void onSaveInstanceState(Bundle outState, boolean isListAtBottom, ListPosScroll listPosScroll) {
        outState.putString("path", photoPath);
        if (items.size() > listPosScroll.pos && listPosScroll.pos >= 0) {
            listPosSave = new ListPosSave(items.get(listPosScroll.pos).getId(), listPosScroll.offset);
        }
        if (!isListAtBottom) {
            outState.putSerializable("pos", listPosSave);
        }
    }

    public void onDestroy() {
        if (voiceRecorder != null) {
            voiceRecorder.release();
        }
    }

    /**
     * Releases the shared audio player, then finishes. When the screen was opened from a
     * notification, it first launches the main screen on the contact's tab: groups go to the group
     * tab and type 4 goes to broadcast. Because the type 4 check comes last, it wins if both
     * apply; any other contact goes to conversations.
     */
    public void onBackPressed(@NonNull ChatCallback.FinishCallback finishCallback) {
        AudioPlayer.getInstance(context).release();
        if (fromNotif) {
            Tabs tab = Tabs.conversation;
            if (ContactManagerKt.isGroup(contactItem)) {
                tab = Tabs.group;
            }
            if (contactItem.getUserType() == 4) {
                tab = Tabs.broadcast;
            }
            MainActivity.Companion.launchActivity(context, tab);
            finishCallback.finish();
        } else {
            finishCallback.finish();
        }
    }

    /**
     * Fits the toolbar menu to the contact. Crypt is checked when useCrypt is 2, the value that
     * toggleCrypt and RESULT_QR write to turn it on, and the silent item is titled with the action
     * opposite to the current state.
     */
    public void onCreateOptionsMenu(Menu menu, ChatCallback.OptionsMenuVisibility callback) {
        callback.setCryptEnabled(menu, contactItem.getUseCrypt() == 2);

        String title;
        if (contactItem.isSilent()) {
            title = context.getString(R.string.enable_sound);
        } else {
            title = context.getString(R.string.silent);
        }
        menu.findItem(R.id.silent).setTitle(title);

        // Crypt is shown only for the APP_VTALK build type.
        if (Utils.getBuildType() != APP_VTALK) {
            callback.hideCrypt(menu);
        }
        // Types 2, 3 and 5 lose crypt and call; type 4 loses silent, received files and call;
        // other types keep the items shown.
        switch (contactItem.getUserType()) {
            case 2:
            case 5:
                callback.hideCrypt(menu);
                menu.findItem(R.id.call).setVisible(false);
                break;
            case 3:
                callback.hideCrypt(menu);
                menu.findItem(R.id.call).setVisible(false);
                break;
            case 4:
                menu.findItem(R.id.silent).setVisible(false);
                menu.findItem(R.id.received_files).setVisible(false);
                menu.findItem(R.id.call).setVisible(false);
                break;
        }
        // Calls are hidden below Jelly Bean whatever the contact type.
        if (VersionUtilsKt.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN) {
            menu.findItem(R.id.call).setVisible(false);
        }
    }

    /**
     * Routes each finished child activity into sending; results other than RESULT_OK do nothing.
     */
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data,
                                 ChatCallback.NotifyAdapter notifyAdapter,
                                 ChatCallback.ToastCallback toastCallback) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // The camera wrote to photoPath, set by attachPhotoStart, so the result intent is
                // not read; the photo goes to the compression dialog, whose answer returns as
                // RESULT_COMPRESS.
                case RESULT_PHOTO:
                    if (photoPath != null) {
                        File file = new File(photoPath);
                        confirmCompressSend(file, 0, false);
                        Utils.scanMedia(context, photoPath);
                    }
                    break;
                // Gallery picks come back through the shared Share holder, not the intent, which
                // carries only the compress flag. Each picked item is sent at once with its own
                // type, and the holder is cleared afterwards.
                case RESULT_GALLERY:
                    boolean compress = false;
                    if (data != null) {
                        compress = data.getBooleanExtra("compress", false);
                    }
                    ArrayList<ResultItem> resultItems = ShareKt.getShare()
                            .getResultItems();
                    for (ResultItem resultItem : resultItems) {
                        sendFile(new File(resultItem.getPath()),
                                resultItem.getType(), 0, compress,
                                notifyAdapter, toastCallback);
                    }
                    ShareKt.getShare().setResultItemsNull();
                    break;
                // The recorded video's path is resolved from its content uri; a null uri or an
                // unresolvable path sends nothing.
                case RESULT_VIDEO:
                    Uri videoUri = null;
                    if (data != null) {
                        videoUri = data.getData();
                    }
                    if (videoUri != null) {
                        String videoFilePath = Utils.getPath(context, videoUri);
                        if (videoFilePath != null) {
                            File file = new File(videoFilePath);
                            confirmCompressSend(file, 0, false);
                            Utils.scanMedia(context, videoFilePath);
                        }
                    }
                    break;
                // Contact picker result from attachContactStart. ChatContactItem.toString packs
                // each row's name and number, which are sent as type 6 text, the type that
                // chatItemClick unpacks into the phonebook.
                case 2:
                    Uri contactData = data.getData();
                    String[] projection = {Phone.DISPLAY_NAME, Phone.NUMBER};
                    Cursor cursor = context.getContentResolver().query(contactData, projection, null, null, null);
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String name = cursor.getString(0);
                            String number = cursor.getString(1);
                            ChatContactItem chatContactItem = new ChatContactItem(name, number);
                            sendMessageText(chatContactItem.toString(), 6, notifyAdapter);
                        }
                        cursor.close();
                    }
                    break;
                // When ClipData is present (Jelly Bean and up), each resolvable item is sent
                // directly as type 2 without a confirm dialog, and the inner break leaves the
                // switch. Otherwise the single uri goes through confirmFileSend and returns as
                // RESULT_CONFIRM_FILE.
                case RESULT_FILE:
                    if (data != null) {
                        Uri uri = data.getData();
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            ClipData clipData = data.getClipData();
                            if (clipData != null) {
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    ClipData.Item item = clipData.getItemAt(i);
                                    String itemPath = Utils.getPath(context, item.getUri());
                                    if (itemPath != null) {
                                        sendFile(new File(itemPath),
                                                2, 0, false, notifyAdapter, toastCallback);
                                    }
                                }
                                break;
                            }
                        }
                        String path = Utils.getPath(context, uri);
                        if (path != null) {
                            File file = new File(path);
                            confirmFileSend(file, 2, 0, false);
                        }
                    }
                    break;
                // The scanned key is stored for the partner, and crypt is switched on (2) in the
                // same step.
                case RESULT_QR:
                    String keyString = data.getStringExtra("qrData");
                    contactManager.setContactKey(userId, keyString);
                    contactManager.setContactUseCrypt(userId, 2);
                    break;
                // Answer from PictureCompressActivity, which echoes the file name and the chat id
                // given to confirmCompressSend. A non-zero fileChatId makes sendFile retry that
                // existing item instead of adding a new one, and the type is derived again from
                // the file.
                case RESULT_COMPRESS:
                    String fileName = data.getStringExtra("fileName");
                    boolean sendCompress = data.getBooleanExtra("compress", false);
                    int type = Utils.getFileType(new File(fileName));
                    long fileChatId = data.getLongExtra("fileChatId", 0);
                    sendFile(new File(fileName), type, fileChatId,
                            sendCompress, notifyAdapter, toastCallback);
                    break;
                // Answer from SendFileDialog; the type defaults to 2, and the chat id is the one
                // passed to confirmFileSend.
                case RESULT_CONFIRM_FILE:
                    String fileName2 = data.getStringExtra("fileName");
                    int type2 = data.getIntExtra("msg_type", 2);
                    long fileChatId2 = data.getLongExtra("fileChatId", 0);
                    sendFile(new File(fileName2), type2, fileChatId2,
                            false, notifyAdapter, toastCallback);
                    break;
                // The chosen location is read from Share and sent as type 8 text, the type that
                // chatItemClick opens in the location viewer.
                case RESULT_GEOPOS:
                    GeoposItem geoposItem = share.getGeoposItem();
                    if (geoposItem != null) {
                        sendMessageText(geoposItem.toString(), 8, notifyAdapter);
                    }
                    break;
            }
        }
    }

    /**
     * Copy stays visible for any multiple selection.
     */
    private boolean shouldHideCopyMenu() {
        return false;
    }

    /**
     * Save is hidden as soon as one selected item fails equalsToFirst against types 3 and 5, or
     * matches statuses 1, 2 or 3. Status 3 is what sendFile and startReceiveFile set while a
     * transfer runs, and 2 is what stopFile sets.
     */
    private boolean shouldHideSaveMenu() {
        ArrayList<ChatItem> selectedItems = getSelectedItems();
        for (ChatItem selectedItem : selectedItems) {
            if (!equalsToFirst(selectedItem.getMessageType(),
                    3, 5)) {
                return true;
            }
            if (equalsToFirst(selectedItem.getMessageStatus(),
                    1, 2, 3)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forward is hidden for any item with status 1 or 3, and for status 2 items of types 2 to 5.
     * For example, a type 3 item stopped at status 2 hides it, while a status 2 text item does
     * not.
     */
    private boolean shouldHideResendMenu() {
        ArrayList<ChatItem> selectedItems = getSelectedItems();
        for (ChatItem selectedItem : selectedItems) {
            if (equalsToFirst(selectedItem.getMessageStatus(),
                    1, 3)) {
                return true;
            }
            if (selectedItem.getMessageStatus() == 2 &&
                    equalsToFirst(selectedItem.getMessageType(),
                            2, 3, 4, 5)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Share is hidden if any selected item has status 1, 2 or 3, or a type outside 2 to 5.
     */
    private boolean shouldHideShareMenu() {
        ArrayList<ChatItem> selectedItems = getSelectedItems();
        for (ChatItem selectedItem : selectedItems) {
            if (equalsToFirst(selectedItem.getMessageStatus(),
                    1, 3, 2)) {
                return true;
            }
            if (!equalsToFirst(selectedItem.getMessageType(),
                    2, 3, 4, 5)) {
                return true;
            }
        }
        return false;
    }

    /**
     * setAllMenuVisible resets the reused menu first, because the rules below only hide items and
     * an earlier selection may have hidden some.
     */
    public void onPrepareActionMode(Menu menu) {
        setAllMenuVisible(menu);
        int selectedCount = getSelectedCount();
        // Reply and modify act on a single message, so they are hidden for multiple selections.
        if (selectedCount > 1) {
            menu.findItem(R.id.reply).setVisible(false);
            menu.findItem(R.id.modify).setVisible(false);
            if (shouldHideCopyMenu()) {
                menu.findItem(R.id.copy).setVisible(false);
            }
            if (shouldHideShareMenu()) {
                menu.findItem(R.id.share).setVisible(false);
            }
            if (shouldHideSaveMenu()) {
                menu.findItem(R.id.save).setVisible(false);
            }
            if (shouldHideResendMenu()) {
                menu.findItem(R.id.resend).setVisible(false);
            }
        } else if (selectedCount == 1) {
            ChatItem chatItem = getSelectedItem();
            assert chatItem != null;
            if (shouldHideSaveMenu()) {
                menu.findItem(R.id.save).setVisible(false);
            }
            if (shouldHideResendMenu()) {
                menu.findItem(R.id.resend).setVisible(false);
            }
            if (shouldHideShareMenu()) {
                menu.findItem(R.id.share).setVisible(false);
            }
            // Modify and copy apply only to type 1 and to edited type 13 text; for example, a type
            // 6 contact share loses both.
            if (!equalsToFirst(getSelectedItem().getMessageType(),
                    1, 13)) {
                menu.findItem(R.id.modify).setVisible(false);
                menu.findItem(R.id.copy).setVisible(false);
            }
            // Editing is further limited to own messages whose stored date lies within 10 * 60 *
            // 1000 = 600000 of getUnixTime; this class dates new items with
            // System.currentTimeMillis.
            if (contactManager.getConnectionUserId() != chatItem.getContactFromId() ||
                    Utils.getUnixTime() - chatItem.getMessageDate() > 10 * 60 * 1000) {
                menu.findItem(R.id.modify).setVisible(false);
            }
            // Deleted messages, which chatReceive turns into type 12, cannot be forwarded.
            if (getSelectedItem().getMessageType() == 12) {
                menu.findItem(R.id.resend).setVisible(false);
            }
        }
    }

    /**
     * Clears the selection flags and redraws only the items that had been selected.
     */
    public void onDestroyActionMode(ChatCallback.NotifyAdapter notifyAdapter) {
        for (ChatItem chatItem : items) {
            if (chatItem.isSelected()) {
                chatItem.setSelected(false);
                notifyAdapter.update(chatItem);
            }
        }
    }

    /**
     * Ends action mode once the last selected item has been deselected.
     */
    public void finishActionMode(ChatCallback.ActionModeFinish actionModeFinish) {
        if (getSelectedCount() == 0) {
            actionModeFinish.finish();
        }
    }

    @NonNull
    private ArrayList<ChatItem> getSelectedItems() {
        ArrayList<ChatItem> list = new ArrayList<>();
        for (ChatItem chatItem : items) {
            if (chatItem.isSelected()) {
                list.add(chatItem);
            }
        }
        return list;
    }

    /**
     * First selected item in list order, or null when nothing is selected; the single-item actions
     * act on this one.
     */
    @Nullable
    private ChatItem getSelectedItem() {
        for (ChatItem chatItem : items) {
            if (chatItem.isSelected()) {
                return chatItem;
            }
        }
        return null;
    }

    /**
     * Selection is stored only on the items, so the count comes from a full scan on each call.
     */
    private int getSelectedCount() {
        int count = 0;
        for (ChatItem chatItem : items) {
            if (chatItem.isSelected()) {
                count++;
            }
        }
        return count;
    }

    private void setAllMenuVisible(Menu menu) {
        menu.findItem(R.id.reply).setVisible(true);
        menu.findItem(R.id.save).setVisible(true);
        menu.findItem(R.id.modify).setVisible(true);
        menu.findItem(R.id.del).setVisible(true);
        menu.findItem(R.id.copy).setVisible(true);
        menu.findItem(R.id.resend).setVisible(true);
        menu.findItem(R.id.share).setVisible(true);
    }

    /**
     * Inserts the item, copies the database id onto it, and makes it the contact's last chat,
     * which lastMessageLoaded and delSelected compare against.
     */
    private long addSendChatMessage(ChatItem chatItem) {
        long id = dataHelper.addMessage(chatItem);
        chatItem.setId(id);
        contactManager.setUserLastChat(user, chatItem);
        return id;
    }

    /**
     * Starts an upload for a new item or retries an existing one. Files above 100*1024*1024 =
     * 104857600 bytes only show a toast. A non-zero chatId means a retry: the item must already be
     * in items, otherwise nothing happens, and it is set to status 3 in the database and on screen
     * before FileSendService runs.
     */
    private void sendFile(File file, int messageType, long chatId, boolean compress,
                          ChatCallback.NotifyAdapter adapterCallback,
                          ChatCallback.ToastCallback toastCallback) {
        if (file.length() > 100*1024*1024) {
            toastCallback.showToast(context.getString(R.string.file_too_big));
        } else {
            ChatItem chatItem = null;
            String fileName = file.getAbsolutePath();

            if (chatId != 0) {
                for (ChatItem item : items) {
                    if (item.getId() == chatId) {
                        chatItem = item;
                        break;
                    }
                }
                if (chatItem == null) {
                    return;
                }
                dataHelper.modifyMessageStatus(chatId, 3);
                chatItem.setMessageStatus(3);
                adapterCallback.update(chatItem);
            } else {
                // New item: both date fields get the current time in milliseconds, and a fresh
                // random packet id is created for later broadcasts to match on. It starts at
                // status 3 and carries the reply id when replying.
                long date = System.currentTimeMillis();
                String packetId = UUID.randomUUID().toString();
                Long replyId = null;
                if (replyChatItem != null) {
                    replyId = replyChatItem.getId();
                }
                // Types 3 and 5 get a ChatItemCompress with the caller's compress flag and the
                // image's aspect ratio; other types pass true in that slot and no ratio.
                if (messageType == 3 || messageType == 5) {
                    String aspectRatio = BitmapUtils.INSTANCE.getAspectRatio(fileName);
                    Log.i(TAG, "aspectRatio " + aspectRatio);
                    chatItem = new ChatItemCompress(0, connectionUserId, userId, fileName, date,
                            messageType, 3, file.length(),
                            packetId, lock, date, null, 0, compress, replyId, aspectRatio);
                } else {
                    chatItem = new ChatItem(0, connectionUserId, userId, fileName, date,
                            messageType, 3, file.length(),
                            packetId, lock, date, null, 0, true, replyId, null);
                }
                long eid = addSendChatMessage(chatItem);
                chatItem.setId(eid);
                // The full reply item is attached for display and reply mode ends. One reply
                // therefore covers one send: in the gallery loop only the first file takes it.
                chatItem.setReplyChatItem(replyChatItem);
                endReplyMode();
                items.add(chatItem);
                adapterCallback.add(true);
            }
            // Both the new and the retry path hand the item to the send service, whose progress
            // comes back through FileStatusEvent and chatReceive broadcasts.
            FileSendService.sendFile(context, chatItem);
        }
    }

    /**
     * Records the state before sending, so sendChatState can suppress repeats.
     */
    private void sendChatStateImpl(ChatState chatState) {
        currentChatState = chatState;
        XMPPService.sendChatState(context, user, currentChatState);
    }

    /**
     * Loads the starting page around chatId. When the database returns an id of 0 or more, that id
     * replaces this.chatId, which initListPos then uses to place the list.
     */
    private List<ChatItem> loadItems(long chatId) {
        StartChatItems startChatItems = dataHelper.getMessagesNew(userId,
                connectionUserId, chatId);
        if (startChatItems.getId() >= 0) {
            this.chatId = startChatItems.getId();
        }
        return startChatItems.getItems();
    }

    /**
     * Opens SendFileDialog; its answer comes back as RESULT_CONFIRM_FILE with the same path, type
     * and chat id.
     */
    private void confirmFileSend(File file, int type, long chatId, boolean flush) {
        SendFileDialog.launchActivity(context, RESULT_CONFIRM_FILE,
                file.getAbsolutePath(), type, chatId, flush);
    }

    /**
     * Opens PictureCompressActivity with the size in MiB, and forces flush to true for files under
     * 1 MiB. For example, 524288 bytes gives 0.5 and flush true, while 3145728 bytes gives 3.0 and
     * keeps the caller's flag. The answer comes back as RESULT_COMPRESS.
     */
    private void confirmCompressSend(File file, long chatId, boolean flush) {
        double fileSize = file.length()/1024.0/1024.0;
        if (fileSize < 1) {
            flush = true;
        }
        String msg = String.format(context.getString(R.string.file_size_confirm), fileSize);
        PictureCompressActivity.launchActivityForResult(context, msg, file.getAbsolutePath(), chatId, RESULT_COMPRESS, flush);
    }

    /**
     * File picker built by aFileChooser's FileUtils; it may return one uri or ClipData, and
     * RESULT_FILE handles both.
     */
    public void attachFileStart() {
        Intent getContentIntent = FileUtils.createGetContentIntent();
        Intent intent = Intent.createChooser(getContentIntent, context.getString(R.string.choose_file));
        context.startActivityForResult(intent, RESULT_FILE);
    }

    /**
     * Toggles mute on the in-memory contact and in ContactManager, and retitles the menu item to
     * offer the opposite action.
     */
    public void silentClick(MenuItem item) {
        boolean silentEnabled = !contactItem.isSilent();
        if (silentEnabled) {
            Utils.sendAnalytics(TAG, "Чат", "Меню - Отключить звук", "ConversationsTab.Popup.Mute");
            item.setTitle(R.string.enable_sound);
        } else {
            Utils.sendAnalytics(TAG, "Чат", "Меню - Включить звук", "ConversationsTab.Popup.Mute_off");
            item.setTitle(R.string.silent);
        }
        contactItem.setSilent(silentEnabled);
        contactManager.setSilent(userId, silentEnabled);
    }

    /**
     * Builds the photo name from the picture directory, getUnixTime and ".jpg", and keeps the path
     * because the camera result does not carry it back.
     */
    public void attachPhotoStart() {
        String path = Utils.getPicturePath();
        File photo = new File(path + Utils.getUnixTime() + ".jpg");
        photoPath = photo.getAbsolutePath();

        IntentUtils.INSTANCE.launchCameraPhoto(context, photoPath, RESULT_PHOTO);
    }

    public void attachVideoStart() {
        IntentUtils.INSTANCE.launchCameraVideo(context, RESULT_VIDEO,
                preferences.getHighVideoQuality());
    }

    /**
     * Below API level 10 the system picker is used; otherwise AlbumActivity, whose picks come back
     * through Share.
     */
    public void attachGalleryStart() {
        if (Build.VERSION.SDK_INT < 10) {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/* video/*");
            context.startActivityForResult(i, RESULT_GALLERY);
        } else {
            Intent intent = new Intent(context, AlbumActivity.class);
            context.startActivityForResult(intent, RESULT_GALLERY);
        }
    }

    public void attachContactStart() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("vnd.android.cursor.dir/phone_v2");
        context.startActivityForResult(i, 2);
    }

    /**
     * Marks the item as transferring (3) in memory, in the database and in the adapter before the
     * receive service starts.
     */
    private void startReceiveFile(ChatItem chatItem, ChatCallback.NotifyAdapter notifyAdapter) {
        chatItem.setMessageStatus(3);
        dataHelper.modifyMessageStatus(chatItem.getId(), 3);
        notifyAdapter.update(chatItem);
        FileReceiveService.receiveFile(context, chatItem);
    }

    /**
     * Sets status 2 everywhere, then stops the send service or the receive service depending on
     * whether the item's sender is the signed-in account.
     */
    private void stopFile(ChatItem chatItem, ChatCallback.NotifyAdapter notifyAdapter) {
        chatItem.setMessageStatus(2);
        notifyAdapter.update(chatItem);
        dataHelper.modifyMessageStatus(chatItem.getId(), 2);
        if (chatItem.getContactFromId() == contactManager.getConnectionUserId()) {
            FileSendService.stopFile(context, chatItem.getId());
        } else {
            FileReceiveService.stopFile(context, chatItem.getId());
        }
    }

    /**
     * On KitKat only, clears the translucent status bar flag from the window.
     */
    public void fixStatusBarForKitkat() {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            context.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Applies a broadcast for this chat to items, keyed on msg_type. Type 1 adds a new message
     * unless one with the same packet id is loaded, 3 updates a file's status and optional path, 4
     * marks a message deleted, and 5 applies an edit. Broadcasts for other users are ignored, and
     * any exception is printed and swallowed.
     */
    public void chatReceive(Intent intent, ChatCallback.NotifyAdapter callback, boolean isListAtBottom) {
        try {
            int type = intent.getIntExtra("msg_type", 0);
            String fromUser = intent.getStringExtra("user");
            if (fromUser == null) {
                return;
            }
            if (!fromUser.equals(this.user)) {
                return;
            }
            switch (type) {
                case 1:
                    // The duplicate check compares only when both packet ids are non-null, so an
                    // incoming item without a packet id is always appended.
                    ChatItem chatItem = (ChatItem) intent.getSerializableExtra("chatItem");
                    boolean isExists = false;
                    for (ChatItem chatItem2 : items) {
                        if (chatItem2.getPacketId() != null && chatItem.getPacketId() != null) {
                            if (chatItem2.getPacketId().equals(chatItem.getPacketId())) {
                                isExists = true;
                                break;
                            }
                        }
                    }
                    if (!isExists) {
                        items.add(chatItem);
                        Log.i(TAG, "isListAtBottom " + isListAtBottom);
                        callback.add(isListAtBottom);
                    }
                    break;
                case 3:
                    String packetId = intent.getStringExtra("packetId");
                    int fileStatus = intent.getIntExtra("msgStatus", 0);
                    String filePath = intent.getStringExtra("msg_text");
                    // Searches from the newest item backwards and stops at the first packet id
                    // match; msg_text, when present, replaces the item's text with the file path.
                    int size = items.size() - 1;
                    for (int i = size; i >= 0; i--) {
                        if (items.get(i) != null && items.get(i).getPacketId() != null) {
                            if (items.get(i).getPacketId().equals(packetId)) {
                                items.get(i).setMessageStatus(fileStatus);
                                if (filePath != null) {
                                    items.get(i).setMessageText(filePath);
                                }
                                callback.update(items.get(i));
                                break;
                            }
                        }
                    }
                    break;
                case 4:
                    String packetId2 = intent.getStringExtra("packetId");
                    for (ChatItem chatItem2 : items) {
                        if (chatItem2.getPacketId() == null || packetId2 == null) {
                            continue;
                        }
                        if (chatItem2.getPacketId().equals(packetId2)) {
                            // The deleted message becomes type 12 with the placeholder text.
                            chatItem2.setMessageText(context.getResources().getString(R.string.message_deleted));
                            chatItem2.setMessageType(12);
                            // Items that quote it through replyId get the same change on their
                            // embedded reply copy.
                            for (ChatItem chatItem1: items) {
                                if (chatItem1.getReplyId() != null) {
                                    if (chatItem1.getReplyId().equals(chatItem2.getId())) {
                                        chatItem1.getReplyChatItem().setMessageText(context.getResources().getString(R.string.message_deleted));
                                        chatItem1.getReplyChatItem().setMessageType(12);
                                        callback.update(chatItem1);
                                        // Every item quoting the deleted message is refreshed
                                        // here.
                                    }
                                }
                            }
                            callback.update(chatItem2);
                            break;
                        }
                    }
                    break;
                case 5:
                    String packetId3 = intent.getStringExtra("packetId");
                    String messageText = intent.getStringExtra("msg_text");
                    for (ChatItem chatItem2 : items) {
                        if (chatItem2.getPacketId() == null || packetId3 == null) {
                            continue;
                        }
                        if (chatItem2.getPacketId().equals(packetId3)) {
                            chatItem2.setMessageText(messageText);
                            chatItem2.setMessageType(13);
                            // Quoting items are matched by the embedded reply item's id; because
                            // of the inner break, only the first matching quoting item is updated
                            // here.
                            for (ChatItem chatItem1: items) {
                                if (chatItem1.getReplyChatItem() != null) {
                                    if (chatItem1.getReplyChatItem().getId() == chatItem2.getId()) {
                                        chatItem1.getReplyChatItem().setMessageText(messageText);
                                        chatItem1.getReplyChatItem().setMessageType(13);
                                        callback.update(chatItem1);
                                        break;
                                    }
                                }
                            }
                            callback.update(chatItem2);
                            break;
                        }
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Presence result for type 1 contacts. A successful ping shows online only while the partner's
     * chat state is inactive, so a typing subtitle stays. A failed ping resets the state and shows
     * the last activity time when one above 0 was sent, otherwise offline.
     */
    public void userStatusReceive(Intent intent, ChatCallback.UserStatusReceive callback) {
        if (contactItem.getUserType() == 1) {
            boolean succ = intent.getBooleanExtra("succ", false);
            if (succ) {
                if (userChatState == ChatState.inactive) {
                    callback.setUserStatus(context.getString(R.string.online));
                }
            } else {
                userChatState = ChatState.inactive;
                long lastActivity = intent.getLongExtra("lastActivity", -1);
                if (lastActivity > 0) {
                    callback.setUserStatus(context.getString(R.string.was) + " " + Utils.getLastActivityString(context, lastActivity));
                } else {
                    callback.setUserStatus(context.getString(R.string.offline));
                }
            }
        }
    }

    /**
     * Removes locked messages with status 4, 5 or 6 whose read date plus getChatLockTimeout()*1000
     * lies behind getUnixTime. For example, a timeout of 30 and a read date of 1000000 expire the
     * item once getUnixTime passes 1030000. Matches are collected first and removed afterwards,
     * since removing from items during the for-each would throw ConcurrentModificationException.
     */
    public void lockReceive(ChatCallback.NotifyAdapter callback) {
        ArrayList<ChatItem> remItems = new ArrayList<>();
        for (ChatItem chatItem : items) {
            if (chatItem.isLock() && chatItem.getMessageReadDate() > 0 &&
                    chatItem.getMessageReadDate() + preferences.getChatLockTimeout()*1000 < Utils.getUnixTime()) {
                switch (chatItem.getMessageStatus()) {
                    case 4:
                    case 6:
                    case 5:
                        remItems.add(chatItem);
                        break;
                }
            }
        }
        for (ChatItem chatItem : remItems) {
            callback.delete(chatItem);
            items.remove(chatItem);
        }
    }

    /**
     * Stores chat states only from this partner and only for type 1 contacts; composing shows
     * typing, active and gone show online, and other states keep the current subtitle.
     */
    public void userChatStateReceive(Intent intent, ChatCallback.UserStatusReceive callback) {
        String jid = intent.getStringExtra("user");
        if (user.equals(jid)) {
            if (contactItem.getUserType() == 1) {
                userChatState = (ChatState) intent.getSerializableExtra("chatState");
                switch (userChatState) {
                    case composing:
                        callback.setUserStatus(context.getString(R.string.typing));
                        break;
                    case active:
                        callback.setUserStatus(context.getString(R.string.online));
                        break;
                    case gone:
                        callback.setUserStatus(context.getString(R.string.online));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Task 29 means the member list is ready in Share. Type 4 contacts show one less than the
     * count unless it is 0, so 5 members show 4; other contacts show the full size.
     */
    public void groupUsersReceive(Intent intent, ChatCallback.UserStatusReceive callback) {
        int task = intent.getIntExtra("task", 0);
        switch (task) {
            case 29:
                if (share.getUsers() != null) {
                    if (contactItem.getUserType() == 4) {
                        int count = share.getUsers().size();
                        callback.setUserStatus(context.getString(R.string.chat_group_subtitle) +
                                ((count > 0) ? count - 1 : count));
                    } else {
                        callback.setUserStatus(context.getString(R.string.chat_group_subtitle) + share.getUsers().size());
                    }
                }
                break;
            default:
                Log.w(TAG, "Unhandled task: " + task);
                break;
        }
    }

    /**
     * Has three paths. Null text cancels both reply and edit modes. In edit mode, changed text is
     * sent as a modify request and stored as type 13, while unchanged text only leaves edit mode;
     * otherwise a new item is stored, shown and sent through XMPPService.
     */
    public void sendMessageText(String messageText, int msg_type, ChatCallback.NotifyAdapter callback) {
        if (messageText == null) {
            modifyChatItem = null;
            replyChatItem = null;
        } else if (modifyChatItem != null) {

            if (!modifyChatItem.getMessageText().equals(messageText)) {
                XMPPService.sendModifyMessageRequest(context, user, modifyChatItem.getPacketId(), messageText);
                modifyChatItem.setMessageText(messageText);
                modifyChatItem.setMessageType(13);
                dataHelper.setMessageType(modifyChatItem.getId(), 13);
                dataHelper.setMessageText(modifyChatItem.getId(), messageText);
                callback.update(modifyChatItem);
            }
            // Sending or editing counts as active, so a following sendChatState(active) is
            // suppressed while a later composing is sent again.
            currentChatState = ChatState.active;
            endModifyMode();

        } else {
            long date = System.currentTimeMillis();
            String packetId = UUID.randomUUID().toString();
            Long replyId = null;
            if (replyChatItem != null) {
                replyId = replyChatItem.getId();
            }
            // The size field is the text length in chars, and status 3 matches the status that
            // sendFile gives new items.
            ChatItem chatItem = new ChatItem(0, connectionUserId, userId, messageText, date,
                    msg_type, 3, messageText.length(),
                    packetId, lock, date, null, 0, true, replyId, null);
            long eid = addSendChatMessage(chatItem);
            chatItem.setId(eid);
            if (replyChatItem != null) {
                chatItem.setReplyChatItem(replyChatItem);
                endReplyMode();
            }
            items.add(chatItem);
            callback.add(true);
            XMPPService.sendMessage(context, chatItem);
            currentChatState = ChatState.active;
        }
    }

    public boolean isLock() {
        return lock;
    }

    /**
     * Only type 1 contacts get chat states, and each state is sent only when it differs from the
     * last one sent, so repeated composing calls while typing send it once. States other than
     * composing, active and gone are ignored.
     */
    public void sendChatState(ChatState chatState) {
        if (contactItem.getUserType() == 1) {
            switch (chatState) {
                case composing:
                    if (currentChatState != ChatState.composing) {
                        sendChatStateImpl(ChatState.composing);
                    }
                    break;
                case active:
                    if (currentChatState != ChatState.active) {
                        sendChatStateImpl(ChatState.active);
                    }
                    break;
                case gone:
                    if (currentChatState != ChatState.gone) {
                        sendChatStateImpl(ChatState.gone);
                    }
                    break;
            }
        }
    }

    public void initItems(boolean sync, final ChatCallback.AdapterItems callback) {
        // The synchronous path fills items and calls back before returning. The asynchronous one
        // loads on a pool thread and fills items in onPostExecute on the UI thread.
        if (sync) {
            List<ChatItem> startItems;
            // A saved anchor takes precedence over chatId, so a restored screen reopens where it
            // was.
            if (listPosSave == null) {
                startItems = loadItems(chatId);
            } else {
                startItems = loadItems(listPosSave.chatId);
            }
            items.addAll(startItems);
            callback.set(items);
        } else {
            AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    List<ChatItem> startItems;
                    if (listPosSave == null) {
                        startItems = loadItems(chatId);
                    } else {
                        startItems = loadItems(listPosSave.chatId);
                    }
                    return startItems;
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    items.addAll((List<ChatItem>) o);
                    callback.set(items);
                }
            };
            // Runs on the shared thread pool rather than the default serial executor, so it does
            // not wait behind other AsyncTasks.
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Loads the page beyond the first or the last loaded item, depending on direction, and
     * prepends it for top or appends it otherwise. The adapter is told how many rows were added.
     * loadCallback.finish gets true for no rows or fewer than 30 (for example 12), and false for
     * 30 or more.
     */
    public void scroll(final ScrollDirection direction,
                       final EndlessScrollListener.LoadCallback loadCallback,
                       final ChatCallback.OnScrollItemsAdd callback) {
        AsyncTask<Object, Object, ArrayList<ChatItem>> asyncTask = new AsyncTask<Object, Object, ArrayList<ChatItem>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A second scroll while one is running cancels itself; a cancelled AsyncTask gets
                // onCancelled instead of onPostExecute, so scrollLock stays with the first task.
                if (!scrollLock) {
                    scrollLock = true;
                } else {
                    cancel(false);
                }
            }

            @Override
            protected ArrayList<ChatItem> doInBackground(Object... params) {
                ArrayList<ChatItem> tmpItems;
                if (direction == ScrollDirection.top) {
                    tmpItems = dataHelper.getMessagesPrev(userId, connectionUserId, items.get(0).getId());
                } else {
                    tmpItems = dataHelper.getMessagesNext(userId, connectionUserId, items.get(items.size()-1).getId());
                }

                return tmpItems;
            }

            @Override
            protected void onPostExecute(ArrayList<ChatItem> tmpItems) {
                if (tmpItems.size() > 0) {
                    if (direction == ScrollDirection.top) {
                        items.addAll(0, tmpItems);
                    } else {
                        items.addAll(tmpItems);
                    }
                    callback.add(tmpItems.size());
                    if (tmpItems.size() < 30) {
                        loadCallback.finish(true);
                        Log.i(TAG, "scroll onPostExecute finish true");
                    } else {
                        loadCallback.finish(false);
                        Log.i(TAG, "scroll onPostExecute finish false");
                    }
                } else {
                    loadCallback.finish(true);
                    Log.i(TAG, "scroll onPostExecute finish true");
                }
                scrollLock = false;
            }
        };
        // Paging needs a boundary item, so nothing starts while items is empty.
        if (items != null && !items.isEmpty()) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Consumes messages that sendSelected queued, when this chat's user is the repo's resend user.
     * Types 3 and 5 open the compression dialog, with flush forced when more than 20 items are
     * queued. Types 2 and 4 open the file dialog, and other types are sent as text when non-empty;
     * type 12 items are skipped and the queue is freed afterwards.
     */
    public void initResend(ChatCallback.NotifyAdapter adapterCallback) {
        Log.i(TAG, "initResend");
        List<ChatItem> resendChatItems = actionSendRepo.getItems();
        String resendUser = actionSendRepo.getResendUser();
        if (resendUser != null && resendUser.equals(user)) {
            for (final ChatItem chatItem: resendChatItems) {
                if (chatItem != null && chatItem.getMessageType() != 12) {
                    switch (chatItem.getMessageType()) {
                        case 3:
                        case 5:
                            File file = new File(Utils.getFileName(context, chatItem));
                            confirmCompressSend(file, 0, (resendChatItems.size() > 20));
                            break;
                        case 2:
                        case 4:
                            File file2 = new File(Utils.getFileName(context, chatItem));
                            confirmFileSend(file2, chatItem.getMessageType(), 0, false);
                            break;
                        default:
                            if (user.length() > 0
                                    && chatItem.getMessageText() != null
                                    && chatItem.getMessageText().length() > 0) {
                                sendMessageText(chatItem.getMessageText(),
                                        chatItem.getMessageType(), adapterCallback);
                            }
                            break;
                    }
                }
            }
            actionSendRepo.free();
        }
    }

    public ContactItem getContactItem() {
        return contactItem;
    }

    public LruCache<Integer, Bitmap> getCache() {
        return contactManager.getmMemoryCache();
    }

    /**
     * Flips the check and stores crypt on (2) or off (1). Turning it on while the partner has no
     * open key reverts the check and opens the key exchange help instead.
     */
    public void toggleCrypt(MenuItem item) {
        item.setChecked(!item.isChecked());
        if (item.isChecked()) {
            if (contactItem.getOpenKey() == null) {
                item.setChecked(item.isChecked() ? false : true);
                HelpActivity.launchActivity(context, context.getString(R.string.key_exchange_help), 2);
            } else {
                contactManager.setContactUseCrypt(user, 2);
            }
        } else {
            contactManager.setContactUseCrypt(user, 1);
        }
    }

    /**
     * Asks for confirmation, then clears the history through Utils; only when that callback runs
     * are the last chat, items and adapter cleared.
     */
    public void clearHistory(final ChatCallback.NotifyAdapter notifyAdapter) {
        Utils.showMessageDialog(context.getString(R.string.clear_history_confirm), context, (dialog, which) -> Utils.clearHistory(context, contactItem, () -> {
            contactManager.setUserLastChat(user, null);
            items.clear();
            notifyAdapter.deleteAll();
        }));
    }

    /**
     * Type 1 contacts open the personal info screen; every other type opens group info.
     */
    public void showUserInfo() {
        if (contactItem.getUserType() == 1) {
            InfoActivity.launchActivity(context, user);
        } else {
            GroupInfoActivity.Companion.launchActivity(context, user);
        }
    }

    public void showReceivedFiles() {
        FileExplorerActivity.launchActivity(context, Utils.getFilePath(user));
    }

    /**
     * Deletes the selection locally and, for own messages within 600000 of getUnixTime, asks the
     * partner to delete as well. Each item stops its audio, leaves the adapter and items, and
     * loses its file; if it was the contact's last chat, the last chat is read again from the
     * database. The single and multiple selection branches run the same steps.
     */
    public void delSelected(ChatCallback.NotifyAdapter notifyAdapter,
                            ChatCallback.ActionModeFinish finishCallback) {
        ChatItem chatItem = getSelectedItem();
        assert chatItem != null;
        if (getSelectedCount() > 1) {
            ArrayList<ChatItem> selectedItems = getSelectedItems();
            for (ChatItem selectedItem : selectedItems) {
                AudioPlayer.getInstance(context).stopIfPlayed(selectedItem.getId());
                notifyAdapter.delete(selectedItem);
                items.remove(selectedItem);
                Utils.delMessageFile(context, selectedItem);
                if (contactItem.getLastChat() != null && selectedItem.getId() == contactItem.getLastChat().getId()) {
                    contactManager.setUserLastChat(user, dataHelper.getLastMessage(userId, contactManager.getConnectionUserId()));
                }
                if (selectedItem.getContactFromId() == contactManager.getConnectionUserId() &&
                        Utils.getUnixTime() - selectedItem.getMessageDate() < 10*60*1000) {
                    XMPPService.sendDeleteMessageRequest(context, user, selectedItem.getPacketId());
                }
            }
            finishCallback.finish();
        } else {
            AudioPlayer.getInstance(context).stopIfPlayed(chatItem.getId());
            notifyAdapter.delete(chatItem);
            items.remove(chatItem);
            Utils.delMessageFile(context, chatItem);
            if (contactItem.getLastChat() != null && chatItem.getId() == contactItem.getLastChat().getId()) {
                contactManager.setUserLastChat(user, dataHelper.getLastMessage(userId, contactManager.getConnectionUserId()));
            }
            if (chatItem.getContactFromId() == contactManager.getConnectionUserId() &&
                    Utils.getUnixTime() - chatItem.getMessageDate() < 10*60*1000) {
                XMPPService.sendDeleteMessageRequest(context, user, chatItem.getPacketId());
            }
            finishCallback.finish();
        }
    }

    /**
     * An empty selection just ends action mode, and one item copies its raw text. Several items
     * are joined as "name: description" lines, with each description taken from
     * getMessageTypeDesc.
     */
    public void copySelected(ChatCallback.ToastCallback toastCallback, ChatCallback.ActionModeFinish actionModeFinish) {
        ArrayList<ChatItem> selectedItems = getSelectedItems();
        Log.w(TAG, "selectedItems.size(): " + selectedItems.size());
        if (selectedItems.isEmpty()) {
            actionModeFinish.finish();
        } else if (selectedItems.size() == 1) {
            String text = selectedItems.get(0).getMessageText();
            Utils.copyToClipboard(context, text);
            toastCallback.showToast(context.getString(R.string.message_copied));
            actionModeFinish.finish();
        } else {
            StringBuilder sb = new StringBuilder();
            for (ChatItem selectedItem : selectedItems) {
                sb.append(contactManager.getUserName(selectedItem));
                sb.append(": ");
                sb.append(Utils.getMessageTypeDesc(selectedItem.getMessageType(), selectedItem.getMessageText(), context));
                sb.append("\n");
            }
            Utils.copyToClipboard(context, sb.toString());
            toastCallback.showToast(context.getString(R.string.messages_copied));
            actionModeFinish.finish();
        }
    }

    /**
     * Queues the selection in ActionSendRepo, then calls Utils.resend; initResend consumes the
     * queue in the chat whose user matches the repo's resend user.
     */
    public void sendSelected() {
        ChatItem chatItem = getSelectedItem();
        assert chatItem != null;
        if (getSelectedCount() > 1) {
            ArrayList<ChatItem> selectedItems = getSelectedItems();
            for (ChatItem selectedItem : selectedItems) {
                actionSendRepo.addItem(selectedItem);
            }
        } else {
            actionSendRepo.addItem(chatItem);
        }
        Utils.resend(context);
    }

    /**
     * Enters reply mode with the first selected item; the next sendMessageText or sendFile
     * attaches it.
     */
    public ChatItem replySelected() {
        ChatItem chatItem = getSelectedItem();
        assert chatItem != null;
        replyChatItem = chatItem;
        return chatItem;
    }

    /**
     * Copies each selected file into the picture directory on a background task, registers it with
     * the media scanner, then shows a toast on the UI thread. The source path differs by sender:
     * own messages hold a full path in their text, while received ones hold a name resolved inside
     * the sender's file folder.
     */
    public void saveSelected(final ChatCallback.ToastCallback toastCallback) {
        AsyncTask<ArrayList<ChatItem>, Object, Object> asyncTask = new AsyncTask<ArrayList<ChatItem>, Object, Object>() {
            @Override
            protected Object doInBackground(ArrayList<ChatItem>[] params) {

                ArrayList<ChatItem> selectedItems = params[0];
                for (ChatItem chatItem : selectedItems) {
                    String fileName;
                    if (chatItem.getContactFromId() == connectionUserId) {
                        fileName = chatItem.getMessageText();
                    } else {
                        String fromUser = contactManager.getUser(chatItem.getContactFromId());
                        fileName = Utils.getFilePath(fromUser) + chatItem.getMessageText();
                    }
                    java.io.File from = new java.io.File(fileName);
                    String toPath = Utils.getPicturePath();

                    java.io.File to = new java.io.File(toPath, from.getName());
                    Utils.copy(from, to);
                    Utils.scanMedia(context, to.getAbsolutePath());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if (context != null) {
                    toastCallback.showToast(context.getString(R.string.photo_to_gallery));
                }
            }
        };
        // The selection is captured when execute is called, before the task runs on AsyncTask's
        // default serial executor.
        asyncTask.execute(getSelectedItems());
    }

    public void shareSelected(ChatCallback.ToastCallback toastCallback) {
        IntentUtils.INSTANCE.share(context, getSelectedItems());
    }

    /**
     * Enters edit mode and lets the screen put the item's text into the input; the next
     * sendMessageText edits this item.
     */
    public ChatItem modifySelected(ChatCallback.ModifyCallback callback) {
        ChatItem chatItem = getSelectedItem();
        assert chatItem != null;
        modifyChatItem = chatItem;
        callback.setText(chatItem);
        return chatItem;
    }

    public boolean isReplyMode() {
        return replyChatItem != null;
    }

    public void endReplyMode() {
        replyChatItem = null;
    }

    public boolean isModifyMode() {
        return modifyChatItem != null;
    }

    public void endModifyMode() {
        modifyChatItem = null;
    }

    /**
     * Applies a transfer status for this chat to the loaded item that Utils.getIndexItem finds;
     * events for items that are not loaded are dropped, and a read date is copied only when
     * present.
     */
    public void fileStatusEvent(FileStatusEvent event, ChatCallback.NotifyAdapter notifyAdapter) {
        if (event.user.equals(user)) {
            ChatItem item = (ChatItem) Utils.getIndexItem((int) event.chatId, items);
            if (item != null) {
                item.setMessageStatus(event.status);
                if (event.readDate != null) {
                    item.setMessageReadDate(event.readDate);
                }
                notifyAdapter.update(item);
            }
        }
    }

    /**
     * After compression, the item's text becomes the compressed file path and its compress flag is
     * cleared, so a later retry click goes through confirmFileSend rather than the compression
     * dialog.
     */
    public void fileCompressEvent(FileCompressEvent event, ChatCallback.NotifyAdapter notifyAdapter) {
        if (event.user.equals(user)) {
            ChatItemCompress item = (ChatItemCompress) Utils.getIndexItem((int) event.chatId, items);
            if (item != null) {
                item.setMessageText(event.path);
                item.setCompress(false);
                notifyAdapter.update(item);
            }
        }
    }

    /**
     * Type 6 items add the packed contact to the phonebook, and type 8 opens the location viewer
     * after the location permission is granted. Other types act on status: 1 starts a download and
     * 3 stops the transfer. 2 restarts a received download or re-offers an own file, and 4 to 6
     * open the file (type 3 in the image viewer) or show a toast when it is gone.
     */
    public void chatItemClick(final ChatItem item,
                               final ChatCallback.NotifyAdapter notifyAdapter,
                               ChatCallback.ToastCallback toastCallback) {
        if (item != null) {
            switch (item.getMessageType()) {
                case 6:
                    ChatContactItem chatContactItem = new ChatContactItem(item.getMessageText());
                    Utils.addContactToPhonebook(context, chatContactItem.getName(), chatContactItem.getPhone());
                    break;
                case 8:
                    context.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                            new PermHelper(13) {
                                @Override
                                public void resultSuccess() {
                                    Intent intent = new Intent(context, ViewGeoposActivity.class);
                                    context.startActivity(intent);
                                }
                            });
                    break;
                default:
                    switch (item.getMessageStatus()) {
                        case 1:
                            context.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    new PermHelper(18) {
                                        @Override
                                        public void resultSuccess() {
                                            startReceiveFile(item, notifyAdapter);
                                        }
                                    });
                            break;
                        case 2:
                            if (item.isReceived(connectionUserId)) {
                                context.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        new PermHelper(18) {
                                            @Override
                                            public void resultSuccess() {
                                                startReceiveFile(item, notifyAdapter);
                                            }
                                        });
                            } else {
                                File file = new File(item.getMessageText());
                                // Items still marked for compression go back through the
                                // compression dialog with their own id, so the answer retries this
                                // item.
                                if (item instanceof ChatItemCompress && ((ChatItemCompress) item).isCompress()) {
                                    confirmCompressSend(file, item.getId(), false);
                                } else {
                                    confirmFileSend(file, item.getMessageType(), item.getId(), false);
                                }
                            }
                            break;
                        case 3:
                            stopFile(item, notifyAdapter);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            String fileName = Utils.getFileName(context, item);
                            if (new File(fileName).exists()) {
                                if (item.getMessageType() == 3) {
                                    ImageViewerActivity.launchActivity(context, item, userId);
                                } else {
                                    Utils.openChatFileExternal(item, context);
                                }
                            } else {
                                toastCallback.showToast("Данный файл был удален");
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Opens the info screen of the group member who sent the item.
     */
    public void onGroupAvatarClick(ChatItem item) {
        InfoActivity.launchActivity(context, contactManager.getUser(item.getGroupUserId()));
    }

    /**
     * With a saved anchor, scrolls to its message at the saved offset; if that message is not
     * loaded, the last row is used. For example, anchor id 42 at index 7 with offset 120 scrolls
     * to (7, 120). Without an anchor, scrolls to chatId when it is loaded, otherwise to the
     * bottom.
     */
    public void initListPos(final ChatCallback.ScrollCallback scrollCallback) {
        Log.i(TAG, "initListPos");
        if (listPosSave != null) {
            int pos = items.size()-1;
            for (int i = 0; i < items.size(); i++) {
                ChatItem temp = items.get(i);
                if (temp.getId() == listPosSave.chatId) {
                    pos = i;
                    break;
                }
            }
            ListPosScroll listPosScroll = new ListPosScroll(pos, listPosSave.offset);
            scrollCallback.scrollListToPos(listPosScroll);
        } else {
            int pos = -1;
            if (chatId >= 0) {
                for (ChatItem chatItem : items) {
                    if (chatItem.getId() == chatId) {
                        pos = items.indexOf(chatItem);
                        Log.i(TAG, "initListPos pos " + pos);
                        break;
                    }
                }
            }
            if (pos == -1) {
                scrollCallback.scrollListToBottom();
            } else {
                scrollCallback.scrollListToPos(new ListPosScroll(pos));
            }
        }
    }

    /**
     * Reply mode wins when both modes are set, because it is checked last; with neither mode, -1
     * is passed.
     */
    public void highlightCurrentModeMessage(ChatCallback.ScrollCallback scrollCallback,
                                            ChatCallback.NotifyAdapter notifyAdapter) {
        long chatId = -1;
        if (isModifyMode()) {
            chatId = modifyChatItem.getId();
        }
        if (isReplyMode()) {
            chatId = replyChatItem.getId();
        }
        highLightMessage(chatId, scrollCallback, notifyAdapter);
    }

    /**
     * Scrolls to a message, reloading items around it when it is not loaded; loadItems may also
     * replace this.chatId. A successful reload replaces items, clears the adapter and sets the
     * last-message flag to false. If the database page lacks the message as well, nothing scrolls.
     */
    public void highLightMessage(long chatId,
                                 ChatCallback.ScrollCallback scrollCallback,
                                 ChatCallback.NotifyAdapter notifyAdapter) {
        int pos = -1;
        if (chatId >= 0) {
            for (ChatItem chatItem: items) {
                if (chatItem.getId() == chatId) {
                    pos = items.indexOf(chatItem);
                    break;
                }
            }
        }
        if (pos == -1) {
            List<ChatItem> startItems = loadItems(chatId);
            for (ChatItem chatItem: startItems) {
                if (chatItem.getId() == chatId) {
                    pos = startItems.indexOf(chatItem);
                    break;
                }
            }
            if (pos != -1) {
                items.clear();
                items.addAll(startItems);
                notifyAdapter.deleteAll();
                setLastMessageLoaded(false);
            }
        }
        Log.i(TAG, "highLightMessage to " + chatId);
        if (pos != -1) {
            scrollCallback.scrollListToPos(new ListPosScroll(pos));
        }
    }

    /**
     * Writes the opened value 2 only once, skipping the database when it is already set.
     */
    public void openConversation() {
        if (contactItem.getOpenConversation() != 2) {
            Log.i(TAG, "openConversation");
            contactItem.setOpenConversation(2);
            contactManager.setContactConversation(userId, 2);
        }
    }

    public void clearLockMessages() {
        dataHelper.clearLockMessages(preferences.getChatLockTimeout());
    }

    public void getOffline() {
        XMPPService.getOffline(context);
    }

    public void setAllMessagesRead() {
        XMPPService.sendReadStatus(context, user);
    }

    /**
     * Sends an item handed in from outside with the same routing as initResend, except that type 4
     * files are sent straight away without a dialog.
     */
    public void send(ChatItem chatItem,
                     ChatCallback.NotifyAdapter adapterCallback,
                     ChatCallback.ToastCallback toastCallback) {
        switch (chatItem.getMessageType()) {
            case 3:
                File file = new File(chatItem.getMessageText());
                confirmCompressSend(file, 0, false);
                break;
            case 4:
                File file2 = new File(chatItem.getMessageText());
                sendFile(file2, chatItem.getMessageType(), 0, false, adapterCallback, toastCallback);
                break;
            case 2:
                File file3 = new File(chatItem.getMessageText());
                confirmFileSend(file3, chatItem.getMessageType(), 0, false);
                break;
            case 5:
                File file4 = new File(chatItem.getMessageText());
                confirmCompressSend(file4, 0, false);
                break;
            default:
                if (user.length() > 0
                        && chatItem.getMessageText() != null
                        && chatItem.getMessageText().length() > 0) {
                    sendMessageText(chatItem.getMessageText(), chatItem.getMessageType(), adapterCallback);
                }
                break;
        }
    }

    /**
     * Draft text is stored per contact in the database, keyed by the id that ContactManager
     * returns for user.
     */
    public void setChatText(String chatText) {
        dataHelper.setChatText(chatText, contactManager.getUserId(user));
    }

    public String getChatText() {
        return dataHelper.getChatText(contactManager.getUserId(user));
    }

    /**
     * Computed once and then cached. With items present, it is true only when the newest loaded id
     * equals the contact's last chat id; the starting values -1 and -2 keep a missing last chat
     * from matching. An empty list counts as loaded.
     */
    public boolean lastMessageLoaded() {
        if (lastMessageLoaded == null) {
            if (items.size() > 0) {
                long lastContactChatId = -1;
                long lastChatChatId = -2;
                if (contactItem.getLastChat() != null) {
                    lastContactChatId = contactItem.getLastChat().getId();
                }
                if (items.size() > 0) {
                    lastChatChatId = items.get(items.size() - 1).getId();
                }
                lastMessageLoaded = (lastContactChatId == lastChatChatId);
            } else {
                lastMessageLoaded = true;
            }
        }

        Log.i(TAG, "lastMessageLoaded " + lastMessageLoaded);
        return lastMessageLoaded;
    }

    /**
     * Resets to the newest page: no target, no anchor, empty items, and the last message counted
     * as loaded; the adapter is not notified here.
     */
    public void reload() {
        chatId = -1;
        listPosSave = null;
        items.clear();
        lastMessageLoaded = true;
    }

    public void setLastMessageLoaded(Boolean lastMessageLoaded) {
        this.lastMessageLoaded = lastMessageLoaded;
    }

    public boolean compareUser(String user) {
        return this.user.equals(user);
    }

    /**
     * Returns false without a connection. Otherwise it requests the microphone permission and
     * returns true at once; the call starts in resultSuccess only when the permission is granted,
     * using the CallManager from the application's Kodein.
     */
    public boolean callClick() {
        if (!ContextUtilsKt.isConnected(context)) {
            return false;
        }

        context.requestPermission(Manifest.permission.RECORD_AUDIO,
                new PermHelper(13) {
                    @Override
                    public void resultSuccess() {
                        CallManager callManager = ((MyApp) context.getApplicationContext()).getKodein().getTyped().instance(CallManager.class);
                        callManager.startCall(context, user);
                    }
                });
        return true;
    }
}
