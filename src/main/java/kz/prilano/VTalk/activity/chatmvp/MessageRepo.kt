/*
 * Keeps an in-memory cache of one conversation's messages and keeps it in step with the local
 * store (dataHelper) and the network service (serviceExecutor). init must run first: it binds the
 * repo to a contact and empties the cache, which getChatList and setChatList then fill, and paging
 * extends at either end. Sending writes a record to the store, appends it to the cache, updates
 * the contact's last chat and hands the item to the service. Reply and modify modes are held as
 * fields that the next send uses. Selection flags on cached items drive delete, copy, resend and
 * file saving.
 */
package kz.prilano.VTalk.activity.chatmvp

import java.io.File
import java.util.UUID

import kz.prilano.VTalk.Constants
import kz.prilano.VTalk.R
import kz.prilano.VTalk.activity.chat.model.ListPosSave
import kz.prilano.VTalk.activity.chatmvp.audio.fillAudio
import kz.prilano.VTalk.api.database.DataHelper
import kz.prilano.VTalk.core.ChatItem
import kz.prilano.VTalk.core.ChatItemCompress
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.core.StartChatItems
import kz.prilano.VTalk.repo.ActionSendRepo
import kz.prilano.VTalk.repo.ContactManager
import kz.prilano.VTalk.service.ServiceExecutor
import kz.prilano.VTalk.utils.BitmapUtils
import kz.prilano.VTalk.utils.Utils

/**
 * Each method reads and changes the shared items list, so every list position handed out refers to
 * the current cache contents.
 */
class MessageRepo constructor(
        private val dataHelper: DataHelper,
        private val contactManager: ContactManager,
        private val serviceExecutor: ServiceExecutor,
        private val resApi: ResApi,
        private val fileManager: FileManager,
        private val actionSendRepo: ActionSendRepo
) {

    /**
     * lateinit together with the !! in init means any call that uses user or contactItem before
     * init throws.
     */
    private lateinit var user: String
    private var userId: Int = 0
    private var connectionUserId: Int = 0
    private lateinit var contactItem: ContactItem

    /**
     * Id of the store's newest message, taken on each getChatList call; lastMessageLoaded compares
     * the cache against it.
     */
    private var lastMessageId: Long? = null
    /**
     * Set only through saveSelectedReplyItem and cleared by endReplyMode or by the next text or
     * file send, which attaches it as the quoted item.
     */
    private var replyChatItem: ChatItem? = null
    private var modifyChatItem: ChatItem? = null

    private val items = ArrayList<ChatItem>()

    fun init(user: String){
        this.user = user
        this.items.clear()
        // Throws if contactManager has no contact for this user.
        this.contactItem = contactManager.getContactItem(user)!!
        this.userId = contactItem.id
        this.connectionUserId = contactManager.connectionUserId
    }

    /**
     * When nothing is cached or reload is set, this queries the store, and setChatList refills the
     * cache on the UI thread. Otherwise it reuses the cached list and sets the start id to
     * savePos.chatId, or -1 when absent. After setChatList the returned object shares this repo's
     * list, so later changes to items show up in it.
     */
    fun getChatList(savePos: ListPosSave?, startChatId: Long?, reload: Boolean): StartChatItems {
        val i: StartChatItems
        if (items.size == 0 || reload) {
            i = loadItems(savePos?.chatId ?: startChatId)
        } else {
            i = StartChatItems(items, savePos?.chatId ?: -1)
        }

        i.offset = savePos?.offset ?: 0
        val lastMessage = dataHelper.getLastMessage(userId, connectionUserId);
        this.lastMessageId = lastMessage?.id
        return i
    }

    /**
     * The identity check stops the cache from being appended to itself when getChatList returned
     * the cached list. Without reload the new items are appended: a cache of 20 plus 30 loaded
     * gives 50. Afterwards i.items points at the cache.
     */
    fun setChatList(i: StartChatItems, reload: Boolean) {
        if (i.items !== items) {
            if (reload)
                items.clear()

            items.addAll(i.items)
            i.items = items
        }
    }

    private fun loadItems(chatId: Long?): StartChatItems {
        // A missing chatId becomes -1, the same fallback getChatList uses when no saved position
        // exists.
        val startChatItems = dataHelper.getMessagesNew(userId, connectionUserId, chatId ?: -1)
        startChatItems.items.fillAudio(fileManager)
        return startChatItems
    }

    /**
     * The callback gets (false, true, edited item) after an edit and (true, false, null) after a
     * new send. In modify mode, unchanged text is not treated as an edit: it is sent as a new
     * message and modify mode stays set.
     */
    fun sendText(chatItem: ChatItem, callback: (Boolean, Boolean, ChatItem?) -> Unit) {
        var text = chatItem.messageText
        if (modifyChatItem != null) {
            if (modifyChatItem!!.messageText != text) {
                // The modify request uses the edited item's packetId, so the other side matches
                // the edit by packet id rather than by the local row id.
                serviceExecutor.sendModifyMessageRequest(user, modifyChatItem!!.packetId, text)
                modifyChatItem!!.messageText = text
                modifyChatItem!!.messageType = 13
                dataHelper.setMessageType(modifyChatItem!!.id, 13)
                dataHelper.setMessageText(modifyChatItem!!.id, modifyChatItem!!.messageText)
                contactManager.setUserLastChat(user, modifyChatItem)
                callback(false, true, modifyChatItem)
                // Clearing here ends modify mode, so the next send creates a new message.
                modifyChatItem = null
                return
            }
        }
        sendTextInternal(text, chatItem.messageType)
        callback(true, false, null)
    }

    private fun sendTextInternal(text: String, messageType: Int): ChatItem {
        val unixTime = System.currentTimeMillis()
        val packetId = UUID.randomUUID().toString()
        val replyId: Long? = if (replyChatItem != null) replyChatItem!!.id else null
        // The row is built with id 0 and gets its real id from addMessage. The text length fills
        // the size field that sendFile fills with the file length.
        val chatItem = ChatItem(0L, connectionUserId, userId, text, unixTime, messageType,
                3, text.length.toLong(), packetId, false, unixTime, null, 0, true, replyId, null)
        val id: Long = dataHelper.addMessage(chatItem)
        chatItem.id = id
        // The reply id is already in the stored row from the constructor; the quoted item object
        // is attached only in memory.
        if (this.replyChatItem != null) {
            chatItem.replyChatItem = replyChatItem
            this.replyChatItem = null
        }

        contactManager.setUserLastChat(user, chatItem)
        contactManager.setContactConversation(userId, 2)
        items.add((chatItem))
        serviceExecutor.sendMessage(chatItem)
        return chatItem
    }

    /**
     * A nonzero chatId resends a message already in the cache and returns null if it is not
     * cached. Zero creates and stores a new message. Both paths end in serviceExecutor.sendFile.
     */
    fun sendFile(fileName: String, chatId: Long, compress: Boolean, mFileType: Int?): ChatItem? {
        // When no type is given, it is worked out from the file itself.
        val fileType: Int = mFileType ?: Utils.getFileType(File(fileName))
        val fileSize = File(fileName).length()
        lateinit var chatItem: ChatItem
        if (chatId != 0L) {
            val item = items.firstOrNull() { it.id == chatId }
            if (item == null) {
                return null
            }
            chatItem = item
            dataHelper.modifyMessageStatus(chatId, 3)
            chatItem.setMessageStatus(3)
        } else {
            val unixTime = System.currentTimeMillis()
            val packetId = UUID.randomUUID().toString()
            val replyId = replyChatItem?.id
            // File types 3 and 5 get a ChatItemCompress with the image aspect ratio and the
            // caller's compress flag. Every other type gets a plain ChatItem whose flag is always
            // true.
            chatItem = if (fileType == 3 || fileType == 5) {
                val aspectRatio = BitmapUtils.getAspectRatio(fileName)
                ChatItemCompress(0L, connectionUserId, userId, fileName, unixTime, fileType,
                        3, fileSize, packetId, false, unixTime, null, 0,
                        compress, replyId, aspectRatio)

            } else {
                ChatItem(0L, connectionUserId, userId, fileName, unixTime, fileType,
                        3, fileSize, packetId, false, unixTime, null, 0,
                        true, replyId, null)
            }

            val id: Long = dataHelper.addMessage(chatItem)
            chatItem.setId(id)
            if (replyChatItem != null) {
                chatItem.replyChatItem = replyChatItem
                replyChatItem = null
            }

            contactManager.setUserLastChat(user, chatItem)
            contactManager.setContactConversation(userId, 2)
            items.add((chatItem))
        }
        serviceExecutor.sendFile(chatItem)
        return chatItem
    }

    /**
     * Needs a non-empty cache: items[0] throws on an empty list. The older page is inserted at the
     * front, so existing positions shift by the returned count.
     */
    fun getMessagesPrev(): Int {
        val tmpItems = dataHelper.getMessagesPrev(userId, connectionUserId, items[0].id)
        val size = tmpItems.size
        if (size > 0)
            items.addAll(0, tmpItems)
        return size
    }

    fun getMessagesNext(): Int {
        // Also needs a non-empty cache. The newer page is appended after the last cached id.
        val tmpItems = dataHelper.getMessagesNext(userId, connectionUserId, items[items.size - 1].id)
        val size = tmpItems.size
        if (size > 0)
            items.addAll(tmpItems)
        return size
    }

    fun receiveMessage(chatItem: ChatItem): Boolean {
        // проверяем, не было ли ранее его добавлено
        val isExists = items.any { e -> e.packetId != null && chatItem.packetId != null && e.packetId == chatItem.packetId }
        if (!isExists) {
            items.add(chatItem)
        }
        return !isExists
    }

    fun updateMessage(packetId: String?, messageStatus: Int, messageText: String?): ChatItem? {
        // Searching from the end means the newest cached item with this packetId is the one
        // updated. A null messageText keeps the current text.
        for (item in items.asReversed()) {
            if (item.packetId == null || item.packetId != packetId)
                continue
            item.setMessageStatus(messageStatus)
            messageText?.let {
                item.messageText = it
            }
            return item
        }
        return null
    }

    fun markDeleted(packetId: String?, updateFunc: ((u: ChatItem) -> Unit)) {
        // Only the first item with this packetId is changed. Every message quoting it is updated,
        // and updateFunc sees them before the original.
        for (item in items) {
            if (item.packetId == null || item.packetId != packetId)
                continue
            item.messageText = resApi.getString(R.string.message_deleted)
            item.messageType = 12
            for (i in items) {
                if (i.replyId != null && i.replyId == item.id) {
                    i.replyChatItem.messageText = resApi.getString(R.string.message_deleted)
                    i.replyChatItem.messageType = 12
                    updateFunc(i)
                }
            }
            updateFunc(item)
            break
        }
    }

    /**
     * Unlike markDeleted, the match here is on the quoted item's id, and the inner loop stops at
     * the first quoting message. updateFunc is then called for at most one quoting message and
     * then the edited one. A null packetId matches nothing.
     */
    fun markModify(packetId: String?, text: String?, updateFunc: ((u: ChatItem) -> Unit)) {
        for (item in items) {
            if (item.packetId == null || packetId == null || item.packetId != packetId)
                continue
            item.messageText = text
            item.messageType = 13
            for (i in items) {
                if (i.replyChatItem != null && i.replyChatItem.id == item.id) {
                    i.replyChatItem.messageText = text
                    i.replyChatItem.messageType = 13
                    updateFunc(i)
                    break
                }
            }
            updateFunc(item)
            break
        }
    }

    fun isReceived(item: ChatItem) = item.isReceived(connectionUserId)


    fun startReceiveFile(item: ChatItem) {
        item.setMessageStatus(3)
        dataHelper.modifyMessageStatus(item.id, 3)
        serviceExecutor.receiveFile(item)
    }

    fun stopReceiveFile(item: ChatItem) {
        item.setMessageStatus(2)
        dataHelper.modifyMessageStatus(item.id, 2)
        // Own outgoing messages stop the upload; others stop the download. Both set status 2 in
        // memory and in the store first.
        if (item.contactFromId == connectionUserId) {
            serviceExecutor.stopSendFile(item)
        } else {
            serviceExecutor.stopReceiveFile(item)
        }
    }

    /**
     * Only the cache is emptied; the store is not touched here.
     */
    fun clearHistory() {
        this.items.clear()
    }


    fun getSelectedCount():Int {
        var result = 0
        for (item in items) {
            if (item.isSelected) result++;
        }
        return result
    }

    fun getSelectedItem() = items.firstOrNull{ it.isSelected }
    fun getSelectedItems() = items.filterTo(ArrayList()) { it.isSelected  }
    fun deselectAll() = items.forEach { it.isSelected = false }

    fun delSelectedItems(): List<Pair<ChatItem,Int>> {
        val ret = mutableListOf<Pair<ChatItem, Int>>()
        // The Int in each returned pair is the item's index among the selected items, not its
        // position in the cache.
        getSelectedItems().withIndex().forEach { (pos, item) ->
            items.remove(item)
            fileManager.delMessageFile(item)
            // If the deleted item was the contact's last chat, the newest message left in the
            // store becomes the last chat.
            if (contactItem.lastChat != null && item.id == contactItem.lastChat.id) {
                contactManager.setUserLastChat(user, dataHelper.getLastMessage(userId, connectionUserId))
            }

            // own messages can be deleted on the other side only within 10 minutes
            if (item.contactFromId == connectionUserId && Utils.getUnixTime() - item.messageDate < Constants.MODIFY_MESSAGE_TIMEOUT) {
                serviceExecutor.sendDeleteMessageRequest(user, item.packetId)
            }
            ret.add(Pair(item, pos))
        }
        return ret
    }

    fun copySelectedText(): Pair<String,Int> {
        val items = getSelectedItems()
        var text = ""
        // No selection gives an empty string. One selection gives its raw text. Several give one
        // "name: description" line per item.
        when(items.size) {
            0 -> {}
            1 -> text = items[0].getMessageText()
            else -> {
                val sb = StringBuilder()
                items.forEach { item ->
                    sb.append(contactManager.getUserName(item)).append(": ")
                            .append(resApi.getMessageTypeDesc(item.messageType, item.messageText)).append("\n")
                }
                text = sb.toString()
            }
        }
        return Pair(text, items.size);
    }

    fun resendSelected() {
        getSelectedItems().forEach {
            actionSendRepo.addItem(it)
        }
    }

    val replyItem: ChatItem?
        get() = replyChatItem

    val modifyItem: ChatItem?
        get() = modifyChatItem

    fun saveSelectedReplyItem() {
        replyChatItem = getSelectedItem()
    }

    fun saveSelectedModifyItem() {
        modifyChatItem = getSelectedItem()
    }

    fun saveSelectedFiles(savedFileAction: ((s: String) -> Unit)) {
        getSelectedItems().forEach {
            val path = fileManager.saveFile(it)
            savedFileAction(path)
        }
    }

    fun endReplyMode() {
        replyChatItem = null
    }

    fun endModifyMode() {
        modifyChatItem = null
    }

    fun isReplyMode(): Boolean {
        return replyChatItem != null
    }

    fun isModifyMode(): Boolean {
        return modifyChatItem != null
    }

    /**
     * Returns -1 when reply mode is off or the quoted item is not in the cache.
     */
    fun getReplyPos(): Int {
        return items.indexOfFirst { replyChatItem != null && it.id ==  replyChatItem?.id};
    }

    fun getItemPos(id: Long) : Int  {
        return items.indexOfFirst { it.id ==  id};
    }

    /**
     * Checks only the upper bound: with 3 items, pos 3 gives null, while a negative pos throws.
     */
    fun getItemId(pos: Int)  : Long? {
        return if (items.size > pos) items[pos].id else null;
    }

    /**
     * Returns null when the id is not cached. A null readDate leaves the read date unchanged.
     */
    fun updateFileStatus(chatId: Long, status: Int, readDate: Long?) : ChatItem? {
        val item = items.firstOrNull 	{ it.id == chatId} ?: return null;
        item.setMessageStatus(status);
        readDate?.let {
            item.setMessageReadDate(it)
        }
        return item
    }

    fun updateFileCompress(chatId: Long, path: String): ChatItem? {
        // If the item with this id is a plain ChatItem, the cast throws; a missing id returns
        // null. Once the text is set to the compressed path, isCompress is turned off.
        val item = items.firstOrNull 	{ it.id == chatId} as ChatItemCompress? ?: return null;
        item.setMessageText(path)
        item.isCompress = false
        return item;
    }


    /**
     * Unsent draft text is stored per contact id, so each conversation keeps its own draft.
     */
    fun saveNotSendText(text: String) =  dataHelper.setChatText(text, contactItem.id)
    fun loadNotSendText() : String = dataHelper.getChatText(contactItem.id)

    /**
     * True when the cache ends at the newest stored message seen by the last getChatList: stored
     * last id 50 and cached last id 50 give true. It is also true when the cache is empty.
     */
    fun lastMessageLoaded() = lastMessageId == items.lastOrNull()?.id || items.size == 0
}
