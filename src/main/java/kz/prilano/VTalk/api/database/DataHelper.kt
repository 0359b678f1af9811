/*
 * Wraps a DataBase object and turns its cursors into ContactItem, ChatItem and SearchChatItem
 * lists, or passes single writes straight through. User names are stored without a domain and
 * given one back when read. Chat history is paged around an anchor message: getMessagesNew picks
 * the anchor, and the prev and next calls move from the anchor's index in the conversation's id
 * list. History readers walk each cursor from last row to first, so lists come back in reverse
 * cursor order, with each reply resolved one level deep. Per-chat draft text and feedback text
 * live only in memory, and Context.getDataHelper fetches the instance from the application's
 * Kodein container.
 */
package kz.prilano.VTalk.api.database

import android.content.ContentValues
import android.database.Cursor

import kz.prilano.VTalk.DBLoadDirection
import kz.prilano.VTalk.activity.main.search.SearchChatItem
import kz.prilano.VTalk.core.ChatItem
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.core.Log
import kz.prilano.VTalk.core.StartChatItems
import kz.prilano.VTalk.utils.Utils
import android.content.Context
import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance

/**
 * Each instance calls dataBase.convertInProgressToRejected once, on construction, before any other
 * method can run.
 */
class DataHelper(private val dataBase: DataBase) {

    private val TAG = Utils.getTag(this)

    init {
        dataBase.convertInProgressToRejected()
    }

    /**
     * Held only in memory, so its value is lost with the instance.
     */
    var feedbackText = ""

    /**
     * Draft text per chat id; getChatText removes the entry as it reads it, so a draft is handed
     * out once.
     */
    val savedText = HashMap<Int, String>()

    /**
     * The connection user's id is looked up from its name without a domain. Every contact row
     * becomes a ContactItem, but only rows whose openConversation value is 2 get a last message, a
     * last-message date and an unread count. Other rows keep count 0 and a null lastChat.
     */
    fun getContacts(connectionUserWithDomain: String): ArrayList<ContactItem> {
        val items = ArrayList<ContactItem>()
        val cur = dataBase.readContacts()
        val connectionUser = Utils.detachDomain(connectionUserWithDomain)
        val connectionUserId = dataBase.getContactId(connectionUser)
        if (cur.moveToFirst()) {
            do {
                // Reset for each row so one contact's count never carries over to the next.
                var newMessagesCount = 0
                // Column 1 is stored without a domain, so the domain is attached again here.
                // Column 4 is not read; lastChat and its date are filled below.
                val contactItem = ContactItem(
                    cur.getInt(0), Utils.attachDomain(
                        cur.getString(1)
                    ), cur.getString(2), 0, cur.getInt(3), null,
                    cur.getString(5), cur.getInt(6), cur.getString(7), 0,
                    cur.getInt(8) != 0, cur.getInt(9), cur.getInt(10), cur.getString(11),
                    cur.getInt(12) != 0,cur.getInt(13)
                )
                // When getLastMessage returns null, lastChat and newMessagesCount are still
                // assigned (null and 0), and lastMessageDate is left as built.
                if (contactItem.openConversation == 2) {
                    val chatItem = getLastMessage(cur.getInt(0), connectionUserId)
                    contactItem.lastChat = chatItem
                    if (chatItem != null) contactItem.lastMessageDate = Utils.getLastMessageDate(chatItem.messageDate)
                    // The unread count is only queried when the last message has messageReadDate
                    // 0. This if guards only the next line; the assignment after it always runs,
                    // writing 0 otherwise.
                    if (chatItem != null && chatItem.messageReadDate == 0L)
                    newMessagesCount = dataBase.getMessagesUnreadCount(cur.getInt(0))
                    contactItem.newMessagesCount = newMessagesCount

                }
                items.add(contactItem)
                Log.i(
                    TAG, cur.getString(0) + " " + cur.getString(1) + " " + cur.getString(2) + " "
                            + cur.getString(11) + " " + cur.getInt(10)+" "+cur.getInt(13)
                )
            } while (cur.moveToNext())
        }
        // The cursor is closed on every path, including when it has no rows.
        cur.close()
        return items
    }

    /**
     * Returns the blob from the first row, or null when no row matches.
     */
    fun getContactBitmap(id: Int): ByteArray? {
        val cur = dataBase.getContactBitmap(id)
        var ret: ByteArray? = null
        if (cur.moveToFirst()) {
            ret = cur.getBlob(0)
        }
        cur.close()
        return ret
    }

    @Synchronized
    fun addContact(
        user: String, name: String, bitmap: ByteArray?,
        userType: Int, openConversation: Int, phoneNumber: String?,avatarType:Int
    ): Long {
        val s = Utils.detachDomain(user)
        return dataBase.insertContact(
            s,
            name.trim { it <= ' ' },
            bitmap,
            userType,
            openConversation,
            phoneNumber,
                avatarType
        )
    }

    fun delContact(id: Int) {
        dataBase.deleteContact(id)
    }

    /**
     * Passes every field through unchanged, except that the user name has its domain removed
     * first.
     */
    fun modifyContact(
        id: Int, user: String?, name: String?, openConversation: Int,
        bitmap: ByteArray?, openKey: String?, useCrypt: Int, status: String?,
        lock: Boolean?, userType: Int?, visibility: Int?, phoneNumber: String?, silent: Boolean?, avatarType:Int
    ) {
        dataBase.modifyContact(
            id,
            Utils.detachDomain(user),
            name,
            openConversation,
            bitmap,
            openKey,
            useCrypt,
            status,
            lock,
            userType,
            visibility,
            phoneNumber,
            silent,
                avatarType
        )
    }

    /**
     * Only the bitmap and avatarType carry values; every other field is passed as null or 0.
     */
    fun setContactBitmap(id: Int, bitmap: ByteArray, avatarType:Int) {
        dataBase.modifyContact(
            id,
            _user = null,
            _name = null,
            _bitmap = bitmap,
            _openConversation = 0,
            _openKey = null,
            _useCrypt = 0,
            _status = null,
            _lock = null,
            _userType = null,
            _visibility = null,
            _phoneNumber = null,
            _silent = null,
            _avatarType = avatarType
        )
    }

    fun closeAllConversations() {
        dataBase.closeAllConversations()
    }

    /**
     * Only lock carries a value; avatarType is passed as 0, unlike setContactBitmap.
     */
    fun setContactLock(id:Int, lock:Boolean) {
        dataBase.modifyContact(
            id,
            _user = null,
            _name = null,
            _bitmap = null,
            _openConversation = 0,
            _openKey = null,
            _useCrypt = 0,
            _status = null,
            _lock = lock,
            _userType = null,
            _visibility = null,
            _phoneNumber = null,
            _silent = null,
            _avatarType = 0
        )
    }
    /**
     * Only visibility carries a value; the rest are null or 0.
     */
    fun setVisibility(id:Int, visibility: Int) {
        dataBase.modifyContact(
            id,
            _user = null,
            _name = null,
            _bitmap = null,
            _openConversation = 0,
            _openKey = null,
            _useCrypt = 0,
            _status = null,
            _lock = null,
            _userType = null,
            _visibility = visibility,
            _phoneNumber = null,
            _silent = null,
            _avatarType = 0
        )
    }
    /**
     * Only the phone number carries a value; the rest are null or 0.
     */
    fun setPhoneNumber(id:Int,
                       phoneNumber: String) {
        dataBase.modifyContact(
            id,
            _user = null,
            _name = null,
            _bitmap = null,
            _openConversation = 0,
            _openKey = null,
            _useCrypt = 0,
            _status = null,
            _lock = null,
            _userType = null,
            _visibility = null,
            _phoneNumber = phoneNumber,
            _silent = null,
            _avatarType = 0
        )
    }
    /**
     * Sets name and visibility together in one modifyContact call.
     */
    fun setNameVisibility(id: Int,name : String,visibility:Int) {
        dataBase.modifyContact(
            id,
            _user = null,
            _name = name,
            _bitmap = null,
            _openConversation = 0,
            _openKey = null,
            _useCrypt = 0,
            _status = null,
            _lock = null,
            _userType = null,
            _visibility = visibility,
            _phoneNumber = null,
            _silent = null,
            _avatarType = 0
        )
    }
    /**
     * Uses named arguments for just four fields, so every other parameter takes
     * DataBase.modifyContact's default instead of the explicit null and 0 the other setters pass.
     */
    fun setSimpleVCard(id: Int, name : String, phoneNumber: String?, bitmap:ByteArray?, avatarType:Int) {
        dataBase.modifyContact(
            id,
            _name = name,
            _bitmap = bitmap,
            _phoneNumber = phoneNumber,
            _avatarType = avatarType
        )
    }

    /**
     * finChatId -1 means no anchor was given, so the first unread message id is used. If the
     * anchor is still -1, one default page is read. Otherwise the page starting at the anchor's
     * position is read, and the next page after its last item is appended. This relies on that
     * first page holding at least one item, since last() throws on an empty list.
     */
    fun getMessagesNew(userId: Int, connectionUserId: Int, finChatId: Long = -1L): StartChatItems {
        Log.i(TAG, "getMessagesNew finChatId $finChatId")
        var chatId = finChatId
        if (chatId == -1L)
            chatId = dataBase.getFirstUnreadMessageId(userId)
        val dbResult = getMessagesLimitByChatId(userId, connectionUserId, chatId, DBLoadDirection.start)
        if (chatId != -1L) {
            dbResult.addAll(getMessagesNext(userId, connectionUserId, dbResult.last().id))
        }
        // The returned chatId is the anchor actually used, or -1 when there was none.
        return StartChatItems(dbResult, chatId)
    }

    /**
     * Loads the page older than firstChatId, in the same reversed order as the other history
     * readers.
     */
    fun getMessagesPrev(userId: Int, connectionUserId: Int, firstChatId: Long) : ArrayList<ChatItem> {
        Log.i(TAG, "getMessagesPrev")
        return getMessagesLimitByChatId(userId, connectionUserId, firstChatId, DBLoadDirection.prev)
    }

    /**
     * Loads the page after lastChatId. It returns an empty list when that message sits at position
     * 0.
     */
    fun getMessagesNext(userId: Int, connectionUserId: Int, lastChatId: Long) : ArrayList<ChatItem> {
        Log.i(TAG, "getMessagesNext")
        return getMessagesLimitByChatId(userId, connectionUserId, lastChatId, DBLoadDirection.next)
    }

    /**
     * The offset passed to DataBase comes from chatId's index in the conversation's id list. For
     * next, a position under 29 uses readMessagesLimitLast. Otherwise the offset is 30 back, so
     * position 45 reads from offset 15. For prev, the offset is one past the anchor, so position
     * 10 reads from 11.
     */
    private fun getMessagesLimitByChatId(
        userId: Int,
        connectionUserId: Int,
        chatId: Long,
        direction: DBLoadDirection
    ): ArrayList<ChatItem> {
        Log.i(TAG, "getMessagesLimitByChatId chatId $chatId")
        val items = ArrayList<ChatItem>()
        val cursor = if (chatId == -1L) {
            Log.i(TAG, "getMessagesLimitByChatId readMessagesLimit")
            dataBase.readMessagesLimit(userId, connectionUserId)
        } else {
            val pos = getMessagePos(userId, connectionUserId, chatId)
            Log.i(TAG, "getMessagesLimitByChatId getMessagePos $pos")
            when(direction){
                DBLoadDirection.start -> dataBase.readMessagesLimit(userId, connectionUserId, pos)
                DBLoadDirection.next -> {
                    when {
                        pos == 0 -> return items
                        pos < 29 -> dataBase.readMessagesLimitLast(userId, connectionUserId, pos)
                        else -> dataBase.readMessagesLimit(userId, connectionUserId, pos - 30)
                    }
                }
                DBLoadDirection.prev -> dataBase.readMessagesLimit(userId, connectionUserId, pos + 1)
            }
        }
        // Walking from the last row to the first reverses the cursor order. Only the direct reply
        // is loaded, through getMessageInternal, which resolves no further replies.
        if (cursor.moveToLast()) {
            do {
                val item = ChatItem(cursor)
                if (item.replyId != null)
                    item.replyChatItem = getMessageInternal(item.replyId)
                items.add(item)
            } while (cursor.moveToPrevious())
        }
        cursor.close()
        return items
    }

    /**
     * Reads every message id of the conversation on each call; indexOf gives -1 when chatId is
     * absent.
     */
    private fun getMessagePos(userId: Int, connectionUserId: Int, chatId: Long): Int {
        val ids = dataBase.readMessageIds(userId, connectionUserId)
        return ids.indexOf(chatId)
    }

    /**
     * Reads the whole conversation without paging, reversed and with direct replies resolved.
     */
    fun getMessages(userId: Int, connectionUserId: Int): ArrayList<ChatItem> {
        val items = ArrayList<ChatItem>()
        val cur = dataBase.readMessages(userId, connectionUserId)
        if (cur.moveToLast()) {
            do {
                val item = ChatItem(cur)
                if (item.replyId != null)
                    item.replyChatItem = getMessageInternal(item.replyId)
                items.add(item)
            } while (cur.moveToPrevious())
        }
        cur.close()
        Log.i(TAG, "getMessagesLimit size ${items.size}")
        return items
    }

    /**
     * Collects column 8 of each unread row. Although the return type is nullable, the code always
     * returns a list, empty when nothing is unread.
     */
    fun getUnreadMessages(userId: Int):ArrayList<String>? {
        val items = ArrayList<String>()
        val cur = dataBase.getUnreadMessages(userId)
        if (cur.moveToFirst()) {
            do {
                items.add(cur.getString(8))
            } while (cur.moveToNext())
        }
        cur.close()
        return items
    }

    /**
     * Reversed like the other history readers, but reply messages are not attached.
     */
    fun getMessagesMedia(userId: Int, connectionUserId: Int): ArrayList<ChatItem> {
        val items = ArrayList<ChatItem>()
        val cur = dataBase.readMessagesMedia(userId, connectionUserId)
        if (cur.moveToLast()) {
            do {
                items.add(ChatItem(cur))
            } while (cur.moveToPrevious())
        }
        cur.close()
        return items
    }

    fun setMessagesRead(userId: Int, connectionUserId: Int) {
        dataBase.setMessagesRead(userId, connectionUserId)
    }

    fun setMessageReadDate(chatId: Long, date: Long) {
        dataBase.setMessageReadDate(chatId, date)
    }

    /**
     * A null text is stored as an empty string, and any text is trimmed of leading and trailing
     * characters <= ' '. Returns whatever insertMessage returns.
     */
    fun addMessage(item: ChatItem): Long {
        return dataBase.insertMessage(
            item.contactFromId,
            item.contactToId, (item.messageText ?: "").trim { it <= ' ' },
            item.messageDate,
            item.messageType,
            item.messageStatus,
            item.messageSize,
            item.packetId,
            item.isLock,
            item.messageReadDate,
            item.groupUserName, item.groupUserId,
            item.isComplete,
            item.replyId,
            item.aspectRatio
        )
    }

    fun modifyMessageStatus(id: Long, message_status: Int) {
        dataBase.setMessageStatus(id, message_status)
    }

    /**
     * Only the first row of the cursor is used; returns null when there is none.
     */
    fun getLastMessage(userId: Int, connectionUserId: Int): ChatItem? {
        val cur = dataBase.readLastMessage(userId, connectionUserId)
        var item: ChatItem? = null
        if (cur.moveToFirst()) {
            item = ChatItem(cur)
            if (item.replyId != null)
                item.replyChatItem = getMessageInternal(item.replyId)
        }
        cur.close()
        return item
    }

    /**
     * getMessageInternal does no reply lookup itself, so resolving the reply here stops at one
     * level.
     */
    fun getMessage(chatId: Long): ChatItem? {
        val item = getMessageInternal(chatId)
        if (item?.replyId != null)
            item.replyChatItem = getMessageInternal(item.replyId)
        return item
    }

    private fun getMessageInternal(chatId: Long): ChatItem? {
        val cur = dataBase.readMessage(chatId)
        var item: ChatItem? = null
        if (cur.moveToFirst()) {
            item = ChatItem(cur)
        }
        cur.close()
        return item
    }

    /**
     * Same single-level reply resolution as getMessage(chatId), but looked up by packet id.
     */
    fun getMessage(packetId: String): ChatItem? {
        val cur = dataBase.readMessage(packetId)
        var item: ChatItem? = null
        if (cur.moveToFirst()) {
            item = ChatItem(cur)
            if (item.replyId != null)
                item.replyChatItem = getMessageInternal(item.replyId)
        }
        cur.close()
        return item
    }

    fun setMessageStatus(packetId: String, userId: Int, messageStatus: Int) {
        dataBase.confirmMessage(packetId, userId, messageStatus)
    }

    fun clearMessages(userId: Int?) {
        dataBase.clearMessages(userId)
    }

    fun delMessage(id: Long) {
        dataBase.deleteMessage(id)
    }

    fun clearLockMessages(lockTimeout: Int): Int {
        return dataBase.clearLockMessages(lockTimeout)
    }

    fun isExists(packetId: String, connectionId:Int) : Boolean {
        return dataBase.isMsgExists(packetId,connectionId)
    }

    fun getRejectedMessages() : List<ChatItem> {
        return dataBase.getRejectedMessages()
    }

    fun getConversationUnreadCount(): Int {
        return dataBase.getConversationUnreadCount()
    }

    fun getGroupUnreadCount(): Int {
        return dataBase.getGroupUnreadCount()
    }

    fun setMessageText(id: Long,text: String) {
        dataBase.setMessageText(id,text)
    }

    fun setMessageType(id: Long,type: Int) {
        dataBase.setMessageType(id,type)
    }

    fun setMessageAspectR(id: Long,text: String) {
        dataBase.setMessageAspectR(id,text)
    }

    /**
     * Rows come back in cursor order, not reversed, as plain ChatItems.
     */
    fun searchAllMessagesByPage1(connectionUserId: Int,query: String,page: Int):ArrayList<ChatItem> {
        var items = ArrayList<ChatItem>()
        val cur = dataBase.searchAllMessagesByCount(connectionUserId,query, page = page)
        if (cur.moveToFirst()) {
            do {
                var item = ChatItem(cur)
                items.add(item)
            } while (cur.moveToNext())
        }
        cur.close()
        return items
    }

    /**
     * Builds lightweight search rows from fixed columns.
     */
    fun searchAllMessagesByPage(connectionUserId: Int, query: String, page: Int):ArrayList<SearchChatItem> {
        var items = ArrayList<SearchChatItem>()
        val cur = dataBase.searchAllMessagesByCount(connectionUserId,query, page = page)
        if (cur.moveToFirst()) {
            do {
                val contactFr = cur.getInt(1)
                val messageType = cur.getInt(5)
                val groupUser = cur.getInt(14)
                var messageText = cur.getString(3)
                // The text is cut to its first 50 characters before any other change. An
                // 80-character text becomes 50 characters, or fewer if the replacement below then
                // removes a word.
                if(messageText.length > 50) {
                    messageText = messageText.substring(0, 50)
                }
                // For message type 6, only the first occurrence of "Contact" is removed.
                if (messageType == 6) {
                    messageText = messageText.replaceFirst("Contact", "")
                }
                var item = SearchChatItem(
                    cur.getInt(0),
                    contactFr,
                    cur.getInt(2),
                    messageText,
                    cur.getLong(4),
                    messageType,
                    groupUser
                )
                items.add(item)
            } while (cur.moveToNext())
        }
        cur.close()
        return items
    }

    fun searchDialogMessagesByPage(connectionUserId: Int,query: String,page: Int):ArrayList<ChatItem> {
        var items = ArrayList<ChatItem>()
        val cur = dataBase.searchDialogMessagesByCount(connectionUserId,query, page = page)
        if (cur.moveToFirst()) {
            do {
                var item = ChatItem(cur)
                items.add(item)
            } while (cur.moveToNext())
        }
        cur.close()
        return items
    }

    /**
     * Declared nullable, but this and the broadcast search always return a list, empty when no row
     * matches.
     */
    fun searchGroupMessagesByPage(query: String,page: Int):ArrayList<ChatItem>? {
        var items = ArrayList<ChatItem>()
        val cur = dataBase.searchGroupMessagesByCount(query, page = page)
        if (cur.moveToFirst()) {
            do {
                var item = ChatItem(cur)
                items.add(item)
            } while (cur.moveToNext())
        }
        cur.close()
        return items
    }
    fun searchBroadcastMessagesByPage(query: String,page: Int):ArrayList<ChatItem>? {
        var items = ArrayList<ChatItem>()
        val cur = dataBase.searchBroadcastMessagesByCount(query, page = page)
        if (cur.moveToFirst()) {
            do {
                var item = ChatItem(cur)
                items.add(item)
            } while (cur.moveToNext())
        }
        cur.close()
        return items
    }

    /**
     * Each entry passes its key and count to incrementEmojiCounter, in HashMap iteration order.
     */
    fun addEmojis(emojis: HashMap<String, Int>) {
        emojis.forEach { (t, u) -> dataBase.incrementEmojiCounter(t, u) }
    }

    /**
     * Queries the database on every access; nothing is cached.
     */
    val popularEmoji: String? get() {
        return dataBase.getPopularEmoji()
    }

    /**
     * Returns "" when no draft is stored for chatId.
     */
    fun getChatText(chatId: Int): String {
        return savedText.remove(chatId) ?: ""
    }

    /**
     * Empty text is not stored and does not clear an existing draft, so an earlier unread draft
     * stays in place.
     */
    fun setChatText(text: String, chatId: Int) {
        if (text.isNotEmpty()) savedText[chatId] = text
    }

    /**
     * Runs a fresh query on each access and collects column 1 of every row.
     */
    val bannedUsers: ArrayList<String>
        get() {
            val items = ArrayList<String>()
            val cur: Cursor = dataBase.getBanUsers()
            if (cur.moveToFirst()) {
                do {
                    items.add(cur.getString(1))
                } while (cur.moveToNext())
            }
            cur.close()
            return items
        }

    /**
     * Uses getBanUsers2, a different DataBase query from the one behind bannedUsers.
     */
    fun getBannedUsers2(): ArrayList<String> {
        return dataBase.getBanUsers2()
    }

    /**
     * Records the user with the current Unix time from Utils.getUnixTime.
     */
    fun banUser(_user: String) {
        dataBase.insertBanUserOld(_user, Utils.getUnixTime())
    }

    /**
     * Removal goes through deleteBanUser2, not the deleteBanUser used further below.
     */
    fun unbanUser(_user: String) {
        dataBase.deleteBanUser2(_user)
    }

    fun isBanned(_user: String): Boolean {
        return dataBase.isBanned(_user)
    }

    fun insertBanUser(cv: ContentValues) {
        dataBase.insertBanUser(cv)
    }

    /**
     * Spreads the vararg so each argument reaches DataBase as its own selection argument.
     */
    fun deleteBanUser(selection: String, vararg args: String) {
        dataBase.deleteBanUser(selection, *args)
    }

}

/**
 * Resolves a DataHelper from the application's Kodein container, so callers get whatever binding
 * is registered there.
 */
fun Context.getDataHelper(): DataHelper {
    return appKodein().instance()
}
