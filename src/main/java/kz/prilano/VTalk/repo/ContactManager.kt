/*
 * Keeps an in-memory list of ContactItem rows, loaded from DataHelper for one connection user, and
 * applies most changes both to that list and to the database. The extension functions all reach
 * one shared instance, keyed to the login in preferences. Query methods return copies filtered by
 * userType, visibility and openConversation, and the sync methods pass those copies to
 * Utils.syncContactLists. Setters find the first item matching by id or user, update it, write
 * through dataHelper, and stop. Avatar bitmaps are cached by contact id in an LruCache that exists
 * only after getmMemoryCache has been called.
 */
package kz.prilano.VTalk.repo

import android.content.Context
import android.content.Intent
import kz.prilano.VTalk.api.database.getDataHelper
import kz.prilano.VTalk.api.getPreferences
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.utils.Utils
import android.graphics.Bitmap
import android.support.v4.util.LruCache
import de.greenrobot.event.EventBus
import java.util.Comparator
import kz.prilano.VTalk.NONAME
import kz.prilano.VTalk.UNKNOWN_NUMBER
import kz.prilano.VTalk.Constants
import kz.prilano.VTalk.api.VTalkConnection
import kz.prilano.VTalk.api.database.DataHelper
import kz.prilano.VTalk.core.ChatItem
import kz.prilano.VTalk.core.Events.ContactModifiedEvent
import kz.prilano.VTalk.core.SimpleVCard
import kz.prilano.VTalk.utils.equalsToFirst
import org.jivesoftware.smack.packet.Presence

/**
 * Builds the login with Utils.attachDomain on every call, although getInstance uses it only while
 * no instance exists yet.
 */
fun Context.getContactManager():ContactManager {
    return ContactManager.getInstance(getDataHelper(),
            Utils.attachDomain(getPreferences().connectionLogin))
}

@JvmName("getContactManagerOf")
fun getContactManager(context: Context) = context.getContactManager()

val Context.contactManager: ContactManager
    @JvmName("contactManagerOf") get() = getContactManager()

/**
 * Linear scan with an exact, case-sensitive match on user; returns the first hit or null.
 */
fun getContactItem(user: String,
                   items: ArrayList<ContactItem>): ContactItem? {
    for(i in items) {
        if(i.user == user) {
            return i
        }
    }

    return null
}

/**
 * userType 2, 3 and 5 count as groups. Types 1 and 4 (the type addBroadcastContact stores) do not.
 */
fun isGroup(contactItem: ContactItem):Boolean =
    contactItem.userType == 2 ||
            contactItem.userType == 3 ||
            contactItem.userType == 5

/**
 * The broadcast carries only its action and no extras.
 */
fun refreshContactsBroadcast(context: Context) {
    val intent = Intent("kz.prilano.VTalk.onReceivePresence")
    context.sendBroadcast(intent)
}

class ContactManager private constructor(private val dataHelper: DataHelper, private var connectionUser: String? = null) : Constants {

    companion object {
        /**
         * Assigned only inside getInstance and never reset here, so the first dataHelper and
         * connectionUser stay in use.
         */
        private var contactManager: ContactManager? = null

        /**
         * Orders contacts by their last chat's messageDate through Utils.compare. A contact
         * without a last chat sorts before one that has one, and two contacts without one compare
         * equal.
         */
        @JvmField
        val CONVERSATION_LAST_COMPARE = Comparator<ContactItem> { o1, o2 ->
            val chat1 = o1.lastChat
            val chat2 = o2.lastChat
            if (chat1 == null && chat2 == null) {
                0
            } else if (chat1 != null && chat2 != null) {
                Utils.compare(chat1.messageDate, chat2.messageDate)
            } else if (chat1 == null) {
                -1
            } else {
                1
            }
        }

        /**
         * Later calls return the existing instance and ignore their arguments.
         */
        fun getInstance(dataHelper: DataHelper, connectionUser: String?): ContactManager {
            if (contactManager == null) {
                contactManager = ContactManager(dataHelper, connectionUser)
            }
            return contactManager!!
        }
    }

    /**
     * The master list. Query methods hand out ContactItem copies, but the getContactItem overloads
     * return these live objects, so changes made to their results change this list.
     */
    private val items = ArrayList<ContactItem>()
    var chatUser: String? = null
    /**
     * Stays null until getmMemoryCache runs. Until then getUserBitmap decodes from the database on
     * every call and caches nothing.
     */
    private var mMemoryCache: LruCache<Int, Bitmap>? = null

    /**
     * Stays 0 when the connection user is not among the loaded contacts, because getUserId returns
     * 0 on a miss.
     */
    var connectionUserId: Int = 0
        private set

    /**
     * loadItems must run before getUserId, because the id is looked up in items.
     */
    init {
        if (connectionUser != null) {
            loadItems()
            connectionUserId = getUserId(connectionUser!!)
        }
    }

    /**
     * Loads at most once. A non-empty list is left as is, and nothing is loaded while
     * connectionUser is null.
     */
    private fun loadItems() {
        if (items.isEmpty() && connectionUser != null) {
            items.addAll(dataHelper.getContacts(connectionUser!!))
        }
    }

    /**
     * Returns copies without the connection user (compared case-insensitively) and without items
     * whose visibility is 2, the value addContact stores for isVisible false. connectionUser must
     * be set, or the !! throws. Matches are collected in delArray and removed afterwards, so the
     * copy is not changed while it is being iterated.
     */
    fun getContactItems(): ArrayList<ContactItem> {
        val contactItems = ArrayList<ContactItem>()
        for (item in items) {
            contactItems.add(ContactItem(item))
        }

        val delArray = ArrayList<ContactItem>()
        for (it in contactItems) {
            if (it.user!!.lowercase() == connectionUser!!.lowercase()) {
                delArray.add(it)
            } else if (it.visibility == 2) {
                delArray.add(it)
            }
        }
        for (contactItem in delArray) {
            contactItems.remove(contactItem)
        }

        return contactItems
    }

    /**
     * Applies the same filter as getContactItems and also drops items whose userType passes
     * equalsToFirst against 2, 3, 4 and 5.
     */
    fun getContactItemsWithoutGroups(): ArrayList<ContactItem> {
        val contactItems = ArrayList<ContactItem>()
        for (item in items) {
            contactItems.add(ContactItem(item))
        }

        val delArray = ArrayList<ContactItem>()
        for (it in contactItems) {
            if (it.user!!.lowercase() == connectionUser!!.lowercase()) {
                delArray.add(it)
            } else if (equalsToFirst(it.userType, 2, 3, 4, 5)) {
                delArray.add(it)
            } else if (it.visibility == 2) {
                delArray.add(it)
            }
        }
        for (contactItem in delArray) {
            contactItems.remove(contactItem)
        }

        return contactItems
    }

    /**
     * Keeps hidden and group items; only the connection user is removed.
     */
    fun getAllContactItems(): ArrayList<ContactItem> {
        val contactItems = ArrayList<ContactItem>()
        for (item in items) {
            contactItems.add(ContactItem(item))
        }

        val delArray = ArrayList<ContactItem>()
        for (it in contactItems) {
            if (it.user!!.lowercase() == connectionUser!!.lowercase()) {
                delArray.add(it)
            }
        }
        for (contactItem in delArray) {
            contactItems.remove(contactItem)
        }

        return contactItems
    }

    /**
     * Copies of the items that have openConversation 2 and that isGroup accepts.
     */
    fun getGroupItems(): ArrayList<ContactItem> {
        val conversationItems = ArrayList<ContactItem>()
        for (item in items) {
            if (item.openConversation == 2) {
                if (isGroup(item)) {
                    conversationItems.add(ContactItem(item))
                }
            }
        }
        return conversationItems
    }

    /**
     * Same as getGroupItems but keeps only userType 4.
     */
    fun getBroadcastItems(): ArrayList<ContactItem> {
        val conversationItems = ArrayList<ContactItem>()
        for (item in items) {
            if (item.openConversation == 2) {
                if (item.userType == 4) {
                    conversationItems.add(ContactItem(item))
                }
            }
        }
        return conversationItems
    }

    /**
     * Same again but keeps only userType 1.
     */
    fun getConversationItemsWithoutGroups(): ArrayList<ContactItem> {
        val conversationItems = ArrayList<ContactItem>()
        for (item in items) {
            if (item.openConversation == 2) {
                if (item.userType == 1) {
                    conversationItems.add(ContactItem(item))
                }
            }
        }
        return conversationItems
    }

    fun getConversationItemsWithGroups(): ArrayList<ContactItem> {
        val conversationItems = ArrayList<ContactItem>()
        for (item in items) {
            if (item.openConversation == 2) {
                conversationItems.add(ContactItem(item))
            }
        }
        return conversationItems
    }

    /**
     * The sync methods differ only in which filtered copy they pass as the second argument to
     * Utils.syncContactLists.
     */
    fun syncContactItemsWithoutGroups(items: ArrayList<ContactItem>) {
        Utils.syncContactLists(items, getContactItemsWithoutGroups())
    }

    fun syncConversationItems(items: ArrayList<ContactItem>) {
        Utils.syncContactLists(items, getConversationItemsWithoutGroups())
    }

    fun syncConversationItemsWithGroups(items: ArrayList<ContactItem>) {
        Utils.syncContactLists(items, getConversationItemsWithGroups())
    }

    fun syncGroupItems(items: ArrayList<ContactItem>) {
        Utils.syncContactLists(items, getGroupItems())
    }

    fun syncBroadcastItems(items: ArrayList<ContactItem>) {
        Utils.syncContactLists(items, getBroadcastItems())
    }

    /**
     * Passes the stored item first and the argument second to ContactItem.copyValues. Nothing is
     * written to dataHelper here.
     */
    fun syncContactItem(contactItem: ContactItem) {
        for (item in items) {
            if (item.id == contactItem.id) {
                ContactItem.copyValues(item, contactItem)
                break
            }
        }
    }

    /**
     * The database row is written first, so the list item carries the id that dataHelper returned.
     * Visibility is written with a second call, and only when the contact is hidden. No existing
     * contact is checked, so adding the same user twice leaves two items, and lookups by user find
     * the first one.
     */
    @JvmOverloads
    fun addContact(user: String, name: String, bitmap: ByteArray? = null, isVisible: Boolean = true, phoneNumber: String? = null, avatarType: Int = 1): ContactItem {
        val visibility = if (isVisible) 1 else 2
        val id = dataHelper.addContact(user, name, bitmap, 1, 1, phoneNumber, avatarType).toInt()
        val n = ContactItem(id, user, name, 0, 0, null, null, 0, null, 0, false, 1, visibility, phoneNumber, false, avatarType)
        if (!isVisible) dataHelper.setVisibility(id, visibility)
        items.add(n)
        return n
    }

    /**
     * Stores userType 3 for an admin and 2 otherwise. dataHelper.addContact receives that type and
     * 2 where the plain addContact passes 1 and 1.
     */
    fun addGroupContact(xmpp_login: String, name: String, bitmap: ByteArray?, isAdmin: Boolean, avatarType: Int): ContactItem {
        val userType = if (isAdmin) 3 else 2
        val id = dataHelper.addContact(xmpp_login, name, bitmap, userType, 2, null, avatarType).toInt()
        val n = ContactItem(id, xmpp_login, name, 0, 2, null, null, 0, null, 0, false, userType, 1, null, false, avatarType)
        items.add(n)
        return n
    }

    /**
     * Same as the group variant with userType fixed at 4, so getBroadcastItems includes the result
     * and isGroup does not.
     */
    fun addBroadcastContact(xmpp_login: String, name: String, bitmap: ByteArray?, avatarType: Int): ContactItem {
        val userType = 4
        val id = dataHelper.addContact(xmpp_login, name, bitmap, userType, 2, null, avatarType).toInt()
        val n = ContactItem(id, xmpp_login, name, 0, 2, null, null, 0, null, 0, false, userType, 1, null, false, avatarType)
        items.add(n)
        return n
    }

    fun addGroupContact(user: String, name: String, isAdmin: Boolean): ContactItem {
        return addGroupContact(user, name, null, isAdmin, 1)
    }

    /**
     * The mode is updated on every matching presence. The status is stored and written only when
     * the presence is available and carries a status, so an unavailable presence leaves the last
     * status in place.
     */
    fun setContactPresence(presence: Presence) {
        val user = Utils.getUserXMPP(presence.from)
        for (item in items) {
            if (item.user == user) {
                item.mode = Utils.getPresenceMode(presence)
                if (presence.isAvailable && presence.status != null) {
                    item.status = presence.status
                    dataHelper.modifyContact(item.id, null, null, 0, null, null, 0, item.status, null, null, null, null, null, 0)
                }
                break
            }
        }
    }

    /**
     * A miss returns "Unknown" rather than null.
     */
    fun getUser(id: Int): String {
        for (item in items) {
            if (item.id == id) {
                return item.user
            }
        }
        return "Unknown"
    }

    /**
     * A miss returns 0, the same value connectionUserId keeps when it is unset.
     */
    fun getUserId(user: String): Int {
        for (item in items) {
            if (item.user == user) {
                return item.id
            }
        }
        return 0
    }

    /**
     * A miss returns "Noname". This overload does not call loadItems, unlike the id overload
     * below.
     */
    fun getUserName(user: String): String {
        for (item in items) {
            if (item.user == user) {
                return item.name
            }
        }
        return "Noname"
    }

    fun getUserName(userId: Int): String {
        loadItems()
        for (item in items) {
            if (item.id == userId) {
                return item.name
            }
        }
        return "Noname"
    }

    /**
     * Messages sent by the connection user resolve to that user's name. When either side is a
     * group id, the sender is taken from groupUserId; otherwise from contactFromId.
     */
    fun getUserName(chatItem: ChatItem?): String {
        return if (chatItem == null) {
            "Noname"
        } else if (chatItem.contactFromId == connectionUserId) {
            getUserName(connectionUserId)
        } else {
            if (isGroup(chatItem.contactFromId) || isGroup(chatItem.contactToId)) {
                getUserName(chatItem.groupUserId)
            } else {
                getUserName(chatItem.contactFromId)
            }
        }
    }

    /**
     * The unread count rises only for an unread message (messageReadDate 0) that differs from the
     * current last chat's packet. For example, two deliveries with packet id "p1" count once,
     * while a null packet id on either side always counts. A locked chat can still raise the count
     * but never replaces lastChat. Passing null clears the last chat and date and leaves the count
     * alone.
     */
    fun setUserLastChat(user: String, chatItem: ChatItem?) {
        for (item in items) {
            if (item.user == user) {
                if (chatItem == null) {
                    item.lastChat = null
                    item.lastMessageDate = ""
                } else {
                    if (chatItem.messageReadDate == 0L) {
                        if (item.lastChat == null
                            || item.lastChat!!.packetId == null
                            || chatItem.packetId == null
                            || chatItem.packetId != item.lastChat!!.packetId
                        ) {
                            item.newMessagesCount++
                        }
                    }
                    if (!chatItem.isLock) {
                        item.lastChat = chatItem
                        item.lastMessageDate = Utils.getLastMessageDate(chatItem.messageDate)
                    }
                }
                break
            }
        }
    }

    /**
     * Sums over every loaded contact, hidden ones included.
     */
    fun getNewMessagesCount(): Int {
        return items.sumOf { it.newMessagesCount }
    }

    /**
     * Calls loadItems first, then matches user exactly and case-sensitively.
     */
    fun isContactExists(user: String): Boolean {
        loadItems()
        for (item in items) {
            if (item.user == user) {
                return true
            }
        }
        return false
    }

    /**
     * The id overload always writes to the database when the id is found.
     */
    fun setContactConversation(id: Int, openConversation: Int) {
        for (item in items) {
            if (item.id == id) {
                item.openConversation = openConversation
                dataHelper.modifyContact(id, null, null, openConversation, null, null, 0, null, null, null, null, null, null, 0)
                break
            }
        }
    }

    /**
     * The user overload writes only when the value actually changes.
     */
    fun setContactConversation(user: String, openConversation: Int) {
        for (item in items) {
            if (user == item.user) {
                if (item.openConversation != openConversation) {
                    item.openConversation = openConversation
                    dataHelper.modifyContact(item.id, null, null, openConversation, null, null, 0, null, null, null, null, null, null, 0)
                }
                break
            }
        }
    }

    /**
     * Writes to the database before the list is searched, so the row is updated even when no
     * loaded item has that id. The user overload below writes only for a found item.
     */
    fun setContactUseCrypt(id: Int, useCrypt: Int) {
        dataHelper.modifyContact(id, null, null, 0, null, null, useCrypt, null, null, null, null, null, null, 0)
        for (item in items) {
            if (item.id == id) {
                item.useCrypt = useCrypt
                break
            }
        }
    }

    fun setContactUseCrypt(user: String, useCrypt: Int) {
        for (contactItem in items) {
            if (contactItem.user == user) {
                contactItem.useCrypt = useCrypt
                dataHelper.modifyContact(contactItem.id, null, null, 0, null, null, useCrypt, null, null, null, null, null, null, 0)
                break
            }
        }
    }

    /**
     * The same database-first order; the key is kept in memory as openKey.
     */
    fun setContactKey(id: Int, key: String) {
        dataHelper.modifyContact(id, null, null, 0, null, key, 0, null, null, null, null, null, null, 0)
        for (item in items) {
            if (item.id == id) {
                item.openKey = key
                break
            }
        }
    }

    /**
     * The loop breaks right after remove, so iteration never continues over the modified list.
     */
    fun delContact(id: Int) {
        dataHelper.delContact(id)
        for (item in items) {
            if (item.id == id) {
                items.remove(item)
                break
            }
        }
    }

    /**
     * Adds the connection user's own contact with avatarType 0 and takes connectionUserId from it.
     * Afterwards items is non-empty, so later loadItems calls do not read the database.
     */
    fun createConnectionUser(connectionUser: String) {
        connectionUserId = addContact(connectionUser, connectionUser, null, true, null, 0).id
        this.connectionUser = connectionUser
    }

    /**
     * Marks messages between this contact and connectionUserId as read in the database, then
     * zeroes the in-memory counter.
     */
    fun setNewMessagesRead(userId: Int) {
        dataHelper.setMessagesRead(userId, connectionUserId)
        for (item in items) {
            if (item.id == userId) {
                item.newMessagesCount = 0
                break
            }
        }
    }

    fun getUserLastChat(userId: Int): ChatItem? {
        var ret: ChatItem? = null
        for (item in items) {
            if (item.id == userId) {
                ret = item.lastChat
                break
            }
        }
        return ret
    }

    /**
     * A null bitmap changes nothing. Otherwise the cached bitmap for that id is evicted, so the
     * next getUserBitmap call decodes the new one.
     */
    fun setContactBitmap(userId: Int, bitmap: ByteArray?, avatarType: Int) {
        if (bitmap != null) {
            for (item in items) {
                if (item.id == userId) {
                    item.avatarType = avatarType
                    dataHelper.setContactBitmap(userId, bitmap, avatarType)
                    mMemoryCache?.remove(item.id)
                    break
                }
            }
        }
    }

    /**
     * Every item loses its lastChat. Only userType 1 items also get openConversation 1 in memory;
     * other types keep their value here.
     */
    fun closeAllConversations() {
        dataHelper.closeAllConversations()
        for (item in items) {
            if (item.userType == 1) {
                item.openConversation = 1
                item.lastChat = null
            } else {
                item.lastChat = null
            }
        }
    }

    /**
     * False for ids not in the list.
     */
    fun isGroup(userId: Int): Boolean {
        for (item in items) {
            if (item.id == userId) {
                return isGroup(item)
            }
        }
        return false
    }

    /**
     * False for unknown users.
     */
    fun isNormal(user: String): Boolean {
        for (item in items) {
            if (item.user == user) {
                return item.userType == 1
            }
        }
        return false
    }

    /**
     * Unknown users get 1, so the same user can read as type 1 here while isNormal returns false.
     */
    fun getUserType(user: String): Int {
        for (item in items) {
            if (item.user == user) {
                return item.userType
            }
        }
        return 1
    }

    /**
     * Returns the live item, not a copy.
     */
    fun getContactItem(user: String): ContactItem? {
        loadItems()
        for (item in items) {
            if (item.user == user) {
                return item
            }
        }
        return null
    }

    /**
     * Never returns null. A miss yields a placeholder marked isEmpty, and that placeholder is not
     * added to items.
     */
    fun getContactItemOrEmpty(user: String): ContactItem {
        loadItems()
        return items.firstOrNull { it.user == user } ?: makeEmptyContact(user)
    }

    private fun makeEmptyContact(user: String): ContactItem =
        ContactItem(user, NONAME, UNKNOWN_NUMBER, 1).apply {
            isEmpty = true
        }

    fun getContactItem(userId: Int): ContactItem? {
        for (item in items) {
            if (item.id == userId) {
                return item
            }
        }
        return null
    }

    /**
     * Writes to the database first, then updates the item; unknown users are ignored.
     */
    fun setVisibility(user: String, visibility: Int) {
        for (item in items) {
            if (item.user == user) {
                dataHelper.setVisibility(item.id, visibility)
                item.visibility = visibility
                break
            }
        }
    }

    fun setSilent(userId: Int, silent: Boolean) {
        for (item in items) {
            if (item.id == userId) {
                dataHelper.modifyContact(userId, null, null, 0, null, null, 0, null, null, null, null, null, silent, 0)
                item.isSilent = silent
                break
            }
        }
    }

    /**
     * Stores userType 3 and isAdmin true, then posts a ContactModifiedEvent with true on the
     * default EventBus.
     */
    fun setMeAdmin(user: String) {
        for (item in items) {
            if (item.user == user) {
                dataHelper.modifyContact(item.id, null, null, 0, null, null, 0, null, null, 3, null, null, null, 0)
                item.userType = 3
                item.isAdmin = true
                EventBus.getDefault().post(ContactModifiedEvent(user, true))
                break
            }
        }
    }

    /**
     * Mirrors setMeAdmin with userType 2 and false.
     */
    fun unsetMeAdmin(user: String) {
        for (item in items) {
            if (item.user == user) {
                dataHelper.modifyContact(item.id, null, null, 0, null, null, 0, null, null, 2, null, null, null, 0)
                item.userType = 2
                item.isAdmin = false
                EventBus.getDefault().post(ContactModifiedEvent(user, false))
                break
            }
        }
    }

    /**
     * userType 5 still counts as a group in isGroup, so the contact stays in getGroupItems.
     */
    fun leftGroup(userId: Int) {
        for (item in items) {
            if (item.id == userId) {
                item.userType = 5
                dataHelper.modifyContact(item.id, null, null, 0, null, null, 0, null, null, 5, null, null, null, 0)
                break
            }
        }
    }

    fun setUserNameVisibility(user: String, name: String, visibility: Int) {
        for (item in items) {
            if (item.user == user) {
                dataHelper.setNameVisibility(item.id, name, visibility)
                item.visibility = visibility
                item.name = name
                break
            }
        }
    }

    /**
     * A null name or phone number keeps the current value, and avatarType 0 keeps the current
     * type. The card's bitmap is passed on as it is, even when null, and the cached bitmap is
     * evicted.
     */
    fun setUserSimpleVCard(user: String, simpleVCard: SimpleVCard?) {
        if (simpleVCard == null) return
        val item = items.find { it.user == user } ?: return

        if (simpleVCard.name != null) {
            item.name = simpleVCard.name!!
        }
        if (simpleVCard.phoneNumber != null) {
            item.phoneNumber = simpleVCard.phoneNumber ?: ""
        }
        if (simpleVCard.avatarType != 0) {
            item.avatarType = simpleVCard.avatarType
        }

        dataHelper.setSimpleVCard(item.id, item.name, item.phoneNumber, simpleVCard.bitmap, item.avatarType)
        mMemoryCache?.remove(item.id)
    }

    /**
     * Creates the cache with Utils.cacheSize() on first call. Only after that do getUserBitmap,
     * setContactBitmap and setUserSimpleVCard use it.
     */
    fun getmMemoryCache(): LruCache<Int, Bitmap> {
        if (mMemoryCache == null) {
            mMemoryCache = LruCache(Utils.cacheSize())
        }
        return mMemoryCache!!
    }

    /**
     * Looks in the cache first, then decodes from the database. A decoded bitmap is cached only
     * when it is non-null and the cache exists. Returns null for unknown users or when decoding
     * gives null.
     */
    fun getUserBitmap(user: String): Bitmap? {
        var ret: Bitmap? = null
        for (contactItem in items) {
            if (user == contactItem.user) {
                val userId = contactItem.id

                if (mMemoryCache != null) {
                    ret = mMemoryCache!!.get(userId)
                }
                if (ret == null) {
                    val bitmap = dataHelper.getContactBitmap(userId)
                    ret = Utils.bytesToBitmap(bitmap)
                    if (ret != null && mMemoryCache != null) {
                        mMemoryCache!!.put(userId, ret)
                    }
                }
                break
            }
        }
        return ret
    }

    /**
     * Fetches the vCard, stores the contact, and hands it to onFastResult before the roster sync
     * and presence request run. A missing name becomes an empty string.
     */
    fun addContact(vTalkConnection: VTalkConnection, user: String, isVisible: Boolean, onFastResult: (ContactItem) -> Unit): ContactItem {
        val simpleVCard = vTalkConnection.vCardGetUser(user, null)
        val name = simpleVCard.name ?: ""
        val bitmap = simpleVCard.bitmap
        val phoneNumber = simpleVCard.phoneNumber
        val contact = addContact(user, name, bitmap, isVisible, phoneNumber, simpleVCard.avatarType)
        onFastResult(contact)
        vTalkConnection.syncRoster()
        vTalkConnection.receiveContactsPresence()
        return contact
    }


    /**
     * The same steps without the early callback.
     */
    fun addContact(vTalkConnection: VTalkConnection, user: String, isVisible: Boolean): ContactItem {
        val simpleVCard = vTalkConnection.vCardGetUser(user, null)
        val name = simpleVCard.name ?: ""
        val bitmap = simpleVCard.bitmap
        val phoneNumber = simpleVCard.phoneNumber
        val contact = addContact(user, name, bitmap, isVisible, phoneNumber, simpleVCard.avatarType)
        vTalkConnection.syncRoster()
        vTalkConnection.receiveContactsPresence()
        return contact
    }

    /**
     * Unlike addContact, a null vCard name throws here.
     */
    fun addGroupContact(vTalkConnection: VTalkConnection, user: String, isAdmin: Boolean): ContactItem {
        val simpleVCard = vTalkConnection.vCardGetUser(user, null)
        val userName = simpleVCard.name!!
        val bitmap = simpleVCard.bitmap
        return addGroupContact(user, userName, bitmap, isAdmin, simpleVCard.avatarType)
    }

    fun addBroadcastContact(vTalkConnection: VTalkConnection, user: String): ContactItem {
        val simpleVCard = vTalkConnection.vCardGetUser(user, null)
        val userName = simpleVCard.name!!
        val bitmap = simpleVCard.bitmap
        return addBroadcastContact(user, userName, bitmap, simpleVCard.avatarType)
    }
}
