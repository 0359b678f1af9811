package kz.prilano.VTalk.api;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kz.prilano.VTalk.Constants;
import kz.prilano.VTalk.R;
import kz.prilano.VTalk.api.database.DataHelper;
import kz.prilano.VTalk.core.ChatItem;
import kz.prilano.VTalk.core.ContactItem;
import kz.prilano.VTalk.core.GeoposItem;
import kz.prilano.VTalk.core.Log;
import kz.prilano.VTalk.gcm.GcmMessage;
import kz.prilano.VTalk.repo.ContactManager;
import kz.prilano.VTalk.repo.CurrentState;
import kz.prilano.VTalk.service.XMPPService;
import kz.prilano.VTalk.service.file_transfer.FileReceiveService;
import kz.prilano.VTalk.utils.Utils;
import kz.prilano.VTalk.xmpp.ControlExt;
import kz.prilano.VTalk.xmpp.GroupData;
import kz.prilano.VTalk.xmpp.GroupExt;
import kz.prilano.VTalk.xmpp.OfflineReceiveExt;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.DelayInformationManager;

/**
 * Turns incoming chat messages, from an XMPP stanza or a GCM push, into stored ChatItems, and tells
 * the open chat, the conversation lists, the notification area and the file autoloader.
 * The message type is not sent: contact cards, stickers and locations are recognised from the
 * body. A file arrives from the server as a message whose body is the file name, with
 * `<file xmlns='urn:xmpp:file'><type>3</type><size>…</size><aspect>16:9</aspect></file>`.
 * Work runs on one background thread in arrival order, so the Smack listener never waits on the
 * network calls made here (vCards of new contacts, previews).
 */
public class MessageReceiver implements Constants {

    private static final String TAG = "MessageReceiver";
    private static final String FILE_ELEMENT = "file";
    private static final String FILE_NAMESPACE = "urn:xmpp:file";
    private static MessageReceiver messageReceiver;
    /**
     * A daemon thread, so an idle receiver does not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private final VTalkConnection vTalkConnection;
    private final Context context;
    private final DataHelper dataHelper;
    private final ContactManager contactManager;

    private MessageReceiver(VTalkConnection vTalkConnection) {
        this.vTalkConnection = vTalkConnection;
        context = vTalkConnection.getContext();
        CurrentState currentState = CurrentState.Companion.getInstance(context);
        dataHelper = currentState.getDataHelper();
        contactManager = currentState.getContactManager();
    }

    public static synchronized MessageReceiver getInstance(VTalkConnection vTalkConnection) {
        if (messageReceiver == null)
            messageReceiver = new MessageReceiver(vTalkConnection);
        return messageReceiver;
    }

    public void receiveXmpp(Message message) {
        executor.execute(() -> receiveXmppInternal(message));
    }

    public void receiveGcm(GcmMessage gcmMessage) {
        executor.execute(() -> receiveGcmInternal(gcmMessage));
    }

    /**
     * Stanzas without a body and without a group element (chat states, receipts, read marks) are
     * left to their own listeners in VTalkConnection.
     */
    private void receiveXmppInternal(Message message) {
        String user = Utils.getUserXMPP(message.getFrom());
        String text = message.getBody();
        ExtensionElement groupElement = message.getExtension(GroupExt.NAMESPACE_RESP);
        if (message.getType() == Message.Type.error || (text == null && !(groupElement instanceof GroupExt)))
            return;
        String packetId = message.getStanzaId() != null ? message.getStanzaId() : UUID.randomUUID().toString();
        if (dataHelper.isExists(packetId, contactManager.getConnectionUserId()))
            return;
        Log.i(TAG, "receiveXmpp from " + user + " packetId " + packetId);

        int messageType = 0;
        int groupUserId = 0;
        boolean silent = false;
        if (groupElement instanceof GroupExt) {
            GroupData groupData = GroupData.getInstance(vTalkConnection);
            int result = groupData.executeGroupExt((GroupExt) groupElement, text, user);
            // 1: a reply GroupData has fully handled. 2: a notice about our own action, stored
            // without a notification.
            if (result == 1)
                return;
            silent = result == 2;
            text = groupData.getData();
            groupUserId = groupData.getGroupUserId();
            // The server's copy of our own group message is already stored as sent.
            if (text == null || groupUserId == contactManager.getConnectionUserId())
                return;
            // No author: a system line (member changes, "can't talk in group").
            if (groupUserId == -1) {
                groupUserId = 0;
                messageType = 11;
            }
        }
        ContactItem contactItem = getContact(user, groupElement instanceof GroupExt);
        if (contactItem.getVisibility() == VISIBILITY_BLOCKED)
            return;

        Long replyId = null;
        ControlExt controlExt = message.getExtension(ControlExt.ELEMENT, ControlExt.NAMESPACE);
        if (controlExt != null) {
            switch (controlExt.getState()) {
                case ControlExt.STATE_MODIFY:
                    modifyMessage(user, controlExt.getId(), text);
                    return;
                case ControlExt.STATE_DELETE:
                    deleteMessage(user, controlExt.getId());
                    return;
                case ControlExt.STATE_REPLY:
                    replyId = getReplyId(controlExt.getId());
                    break;
            }
        }

        // Offline copies carry the original send time, in our own element or a standard delay.
        long date = Utils.getUnixTime();
        OfflineReceiveExt offline = message.getExtension(OfflineReceiveExt.ELEMENT, OfflineReceiveExt.NAMESPACE);
        Date delay = DelayInformationManager.getDelayTimestamp(message);
        if (offline != null)
            date = offline.getStamp();
        else if (delay != null)
            date = delay.getTime();

        long size = text.length();
        String aspectRatio = null;
        DefaultExtensionElement file = message.getExtension(FILE_ELEMENT, FILE_NAMESPACE);
        if (file != null && messageType == 0) {
            messageType = Integer.parseInt(file.getValue("type"));
            size = Long.parseLong(file.getValue("size"));
            aspectRatio = file.getValue("aspect");
        }
        storeMessage(contactItem, text, messageType, size, packetId, date, groupUserId, null, replyId,
                aspectRatio, silent);
    }

    /**
     * A push is keyed like the XMPP message it stands for, so whichever comes second is dropped.
     * Logins come without domain. Only complete="1" means the push holds the whole message;
     * otherwise it only notifies, and the message itself follows through XMPP.
     */
    private void receiveGcmInternal(GcmMessage gcmMessage) {
        String user = Utils.attachDomain(gcmMessage.getFrom());
        String text = gcmMessage.getText();
        String ctrlState = gcmMessage.getCtrlState();
        Long replyId = null;
        if (ctrlState != null) {
            switch (ctrlState) {
                case ControlExt.STATE_READ:
                    markRead(user, gcmMessage.getCtrlId());
                    return;
                case ControlExt.STATE_MODIFY:
                    modifyMessage(user, gcmMessage.getCtrlId(), text);
                    return;
                case ControlExt.STATE_DELETE:
                    deleteMessage(user, gcmMessage.getCtrlId());
                    return;
                case ControlExt.STATE_REPLY:
                    replyId = getReplyId(gcmMessage.getCtrlId());
                    break;
            }
        }
        if (text == null || dataHelper.isExists(gcmMessage.getId(), contactManager.getConnectionUserId()))
            return;
        ContactItem contactItem = getContact(user, gcmMessage.getGroupUser() != null);
        if (contactItem.getVisibility() == VISIBILITY_BLOCKED)
            return;
        if (!"1".equals(gcmMessage.getComplete())) {
            if (!contactItem.isSilent() && !user.equals(contactManager.getChatUser()))
                vTalkConnection.sendNotification(user, text, contactItem.getName(), 1);
            return;
        }
        int groupUserId = 0;
        if (gcmMessage.getGroupUser() != null) {
            ContactItem groupUser = contactManager.getContactItem(Utils.attachDomain(gcmMessage.getGroupUser()));
            if (groupUser != null)
                groupUserId = groupUser.getId();
        }
        long date = gcmMessage.getTime() != null ? Long.parseLong(gcmMessage.getTime()) : Utils.getUnixTime();
        storeMessage(contactItem, text, 0, text.length(), gcmMessage.getId(), date, groupUserId,
                gcmMessage.getGroupUserName(), replyId, null, false);
    }

    private ContactItem getContact(String user, boolean group) {
        ContactItem contactItem = contactManager.getContactItem(user);
        if (contactItem == null) {
            // A stranger is kept out of the contact list (hidden) but gets a conversation.
            contactItem = group ? contactManager.addGroupContact(vTalkConnection, user, false)
                    : contactManager.addContact(vTalkConnection, user, false);
        }
        return contactItem;
    }

    private Long getReplyId(String packetId) {
        ChatItem replyItem = dataHelper.getMessage(packetId);
        return replyItem != null ? replyItem.getId() : null;
    }

    /**
     * Type 0 means "recognise from the text". Received files start at status 1 (not loaded), other
     * messages at 4. A message for the chat that is open is stored as read and answered with a
     * read mark; any other one counts as unread and is notified unless silenced.
     */
    private void storeMessage(ContactItem contactItem, String text, int messageType, long size, String packetId,
                              long date, int groupUserId, String groupUserName, Long replyId, String aspectRatio,
                              boolean silent) {
        String user = contactItem.getUser();
        if (messageType == 0)
            messageType = recognizeType(text);
        boolean isFile = messageType >= 2 && messageType <= 5;
        boolean chatOpen = user.equals(contactManager.getChatUser());
        ChatItem chatItem = new ChatItem(0L, contactItem.getId(), contactManager.getConnectionUserId(), text, date,
                messageType, isFile ? 1 : 4, size, packetId, contactItem.isLock(), chatOpen ? Utils.getUnixTime() : 0L,
                groupUserName, groupUserId, true, replyId, aspectRatio);
        long id = dataHelper.addMessage(chatItem);
        // Read back so the broadcast item carries its id and the quoted message.
        chatItem = dataHelper.getMessage(id);
        contactManager.setContactConversation(user, 2);
        contactManager.setUserLastChat(user, chatItem);
        if (isFile)
            receiveFile(user, chatItem);

        Intent intent = createChatBroadcast(MSG_TYPE_NORMAL, user);
        intent.putExtra(CHAT_ITEM, chatItem);
        context.sendBroadcast(intent);

        if (chatOpen) {
            if (!isFile)
                XMPPService.sendReadStatus(context, user, packetId);
        } else if (!silent && !contactItem.isSilent()) {
            vTalkConnection.sendNotification(user, text, contactItem.getName(), messageType);
        }
        Utils.setBadge(context.getApplicationContext(), contactManager.getNewMessagesCount());
    }

    /**
     * Contact cards are "Contact\n<name>\n<phone>" (ChatContactItem), stickers are the name of an
     * asset stickers/memes/<name>.png, locations are GeoposItem.toString().
     */
    private int recognizeType(String text) {
        String[] lines = text.split("\n");
        if (lines.length == 3 && CONTACT.equals(lines[0]))
            return 6;
        try {
            context.getAssets().open("stickers/memes/" + text + ".png").close();
            return 7;
        } catch (IOException ignored) {
        }
        try {
            if (new GeoposItem(text).getLatLng() != null)
                return 8;
        } catch (RuntimeException ignored) {
        }
        return 1;
    }

    /**
     * Pictures and videos get their preview first, so the bubble can show it; the file itself
     * loads now only when the autoload settings allow it for this type, size and network.
     */
    private void receiveFile(String user, ChatItem chatItem) {
        if (chatItem.getMessageType() == 3 || chatItem.getMessageType() == 5)
            vTalkConnection.getFileTransferManager().receivePreview(user, chatItem.getMessageText());
        if (Utils.shouldAutoloadMessage(chatItem, context)) {
            chatItem.setMessageStatus(3);
            FileReceiveService.receiveFile(context, chatItem);
        }
    }

    /**
     * Only the sender of a message may change it: a packet id of another chat is ignored.
     */
    private ChatItem getOwnMessage(String user, String packetId) {
        ChatItem chatItem = packetId != null ? dataHelper.getMessage(packetId) : null;
        if (chatItem == null || chatItem.getContactFromId() != contactManager.getUserId(user))
            return null;
        return chatItem;
    }

    private void modifyMessage(String user, String packetId, String text) {
        ChatItem chatItem = getOwnMessage(user, packetId);
        if (chatItem == null)
            return;
        dataHelper.setMessageText(chatItem.getId(), text);
        dataHelper.setMessageType(chatItem.getId(), 13);
        updateLastChat(user, packetId, text, 13);
        Intent intent = createChatBroadcast(MSG_TYPE_MODIFY, user);
        intent.putExtra(MSG_PACKET_ID, packetId);
        intent.putExtra(MSG_TEXT, text);
        context.sendBroadcast(intent);
    }

    private void deleteMessage(String user, String packetId) {
        ChatItem chatItem = getOwnMessage(user, packetId);
        if (chatItem == null)
            return;
        String text = context.getString(R.string.message_deleted);
        dataHelper.setMessageText(chatItem.getId(), text);
        dataHelper.setMessageType(chatItem.getId(), 12);
        updateLastChat(user, packetId, text, 12);
        Intent intent = createChatBroadcast(MSG_TYPE_DELETE, user);
        intent.putExtra(MSG_PACKET_ID, packetId);
        context.sendBroadcast(intent);
    }

    /**
     * The same change the urn:xmpp:msg:ctrl listener in VTalkConnection makes for an XMPP read mark.
     */
    private void markRead(String user, String packetId) {
        dataHelper.setMessageStatus(packetId, contactManager.getUserId(user), 6);
        Intent intent = createChatBroadcast(MSG_TYPE_UPDATE, user);
        intent.putExtra(MSG_PACKET_ID, packetId);
        intent.putExtra(MESSAGE_STATUS, 6);
        context.sendBroadcast(intent);
    }

    private void updateLastChat(String user, String packetId, String text, int messageType) {
        ChatItem lastChat = contactManager.getUserLastChat(contactManager.getUserId(user));
        if (lastChat != null && packetId.equals(lastChat.getPacketId())) {
            lastChat.setMessageText(text);
            lastChat.setMessageType(messageType);
        }
    }

    private Intent createChatBroadcast(int messageType, String user) {
        Intent intent = new Intent(BROADCAST_CHAT_MESSAGE);
        intent.putExtra(MSG_TYPE, messageType);
        intent.putExtra(USER, user);
        return intent;
    }
}
