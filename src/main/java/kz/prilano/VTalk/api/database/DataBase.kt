/*
 * Stores the app's contacts, messages, emoji usage counts and banned users in one SQLite database,
 * and builds or migrates its schema. The private column-name fields feed both the CREATE
 * statements and every query, so each column name is written in one place. Each method gets
 * readableDatabase or writableDatabase itself, so callers only construct the helper and call
 * methods in any order. Methods that return a Cursor leave closing it to the caller, while count,
 * id and list methods read their cursor themselves. Messages point to contacts by storing a
 * contact's _id in contactFromId and contactToId.
 */
package kz.prilano.VTalk.api.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.util.ArrayList

import kz.prilano.VTalk.Constants
import kz.prilano.VTalk.core.ChatItem
import kz.prilano.VTalk.utils.Utils
import kz.prilano.call.utils.logd

import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

/**
 * SQLiteOpenHelper compares the stored schema version with 36: a new file runs onCreate only, and
 * a file at a lower version runs onUpgrade with its old number.
 */
class DataBase (context: Context) :
    SQLiteOpenHelper(context, "VTalkDB", null, 36) {

    /**
     * Counts rows matching a raw WHERE fragment. The fragment is pasted into the SQL unchanged, so
     * callers such as isContactExists and isMsgExists quote user text with
     * DatabaseUtils.sqlEscapeString before passing it.
     */
    fun queryNumEntries(db: SQLiteDatabase, table: String, where: String): Long {
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM $table WHERE $where", null)
    }

    private val TABLE_CONTACTS = "TblContacts"
    private val TABLE_MESSAGES = "TblMessages"
    private val TABLE_EMOJIS = "TblEmojis"
    private val TABLE_BANS = "TblBans"

    private val _id = "_id"

    /**
     * Used as a column in both TblContacts and TblBans.
     */
    private val user = "user"
    private val name = "name"
    private val openConversation = "openConversation"
    private val bitmap = "bitmap"
    private val openKey = "openKey"
    private val useCrypt = "useCrypt"
    private val status = "status"
    /**
     * Used as a column in both TblContacts and TblMessages, so a join of the two tables returns
     * two columns with this name.
     */
    private val lock = "lock"
    private val user_type = "user_type"
    private val visibility = "visibility"
    private val phone_number = "phone_number"
    private val silent = "silent"
    private val avatarType = "avatarType"
    private val currentText = "currentText"

    private val contactFromId = "contactFromId"
    private val contactToId = "contactToId"
    private val message_text = "message_text"
    private val message_date = "message_date"
    private val message_type = "message_type"
    private val message_status = "message_status"
    private val message_size = "message_size"
    private val thread_id = "thread_id"
    private val request_id = "request_id"
    private val is_new = "is_new"
    private val message_read_date = "message_read_date"
    private val group_user_name = "group_user_name"
    private val group_user_id = "group_user_id"
    private val complete = "complete"
    private val reply_id = "reply_id"
    private val aspect_r = "aspect_r"

    private val emoji = "emoji"
    private val emojiCounter = "emojiCounter"
    private val lastDate = "lastDate"

    private val ban_time = "ban_time"

    /**
     * The column order here fixes cursor indexes for code that reads by position, with _id always
     * at index 0.
     */
    private val TABLE_CONTACTS_CREATE = "create table $TABLE_CONTACTS (" +
            "$_id integer primary key autoincrement, " +
            "$user text, " +
            "$name text, " +
            "$openConversation integer, " +
            "$bitmap blob, " +
            "$openKey text, " +
            "$useCrypt integer, " +
            "$status text, " +
            "$lock integer, " +
            "$user_type integer, " +
            "$visibility INTEGER DEFAULT 1, " +
            "$phone_number TEXT DEFAULT NULL, " +
            "$silent INTEGER DEFAULT 0, " +
            "$avatarType INTEGER, " +
            "$currentText text);"

    private val TABLE_MESSAGES_CREATE = "create table $TABLE_MESSAGES (" +
            "$_id integer primary key autoincrement, " +
            "$contactFromId integer, " +
            "$contactToId integer, " +
            "$message_text text, " +
            "$message_date integer, " +
            "$message_type integer, " +
            "$message_status integer, " +
            "$message_size integer, " +
            "$thread_id text, " +
            "$request_id integer, " +
            "$is_new integer, " +
            "$lock integer, " +
            "$message_read_date integer, " +
            "$group_user_name text default null, " +
            "$group_user_id integer, " +
            "$complete integer DEFAULT 1, " +
            "$reply_id integer, " +
            "$aspect_r text);"

    private val TABLE_EMOJIS_CREATE = "create table $TABLE_EMOJIS (" +
            "$_id integer primary key autoincrement, " +
            "$emoji text, " +
            "$emojiCounter integer, " +
            "$lastDate integer);"

    /**
     * Columns are _id, user, ban_time, so user sits at index 1. getBanUsers2 and isBanned rely on
     * that position.
     */
    private val TABLE_BANS_CREATE = "create table $TABLE_BANS (" +
            "$_id integer primary key autoincrement, " +
            "$user text, " +
            "$ban_time integer);"

    /**
     * These CREATE INDEX statements have no IF NOT EXISTS, so each may run only once per database.
     * That is why each one runs either in onCreate or in exactly one onUpgrade step.
     */
    private val TABLE_MESSAGES_INDEX_1 = "CREATE INDEX ${"MSG_DATE"} ON $TABLE_MESSAGES($message_date)"
    private val TABLE_MESSAGES_INDEX_2 = "CREATE INDEX ${"MSG_READ_DATE"} ON $TABLE_MESSAGES($message_read_date)"
    private val TABLE_MESSAGES_INDEX_3 = "CREATE INDEX ${"FROM_ID"} ON $TABLE_MESSAGES($contactFromId)"
    private val TABLE_MESSAGES_INDEX_4 = "CREATE INDEX ${"TO_ID"} ON $TABLE_MESSAGES($contactToId)"
    private val TABLE_MESSAGES_INDEX_5 = "CREATE INDEX ${"THREAD_ID"} ON $TABLE_MESSAGES($thread_id)"

    private val TABLE_EMOJIS_INDEX_1 = "CREATE INDEX ${"IND1"} ON $TABLE_EMOJIS($emojiCounter)"
    private val TABLE_EMOJIS_INDEX_2 = "CREATE INDEX ${"IND2"} ON $TABLE_EMOJIS($emoji)"

    private val TABLE_CONTACTS_INDEX_1 = "CREATE INDEX ${"USER_IND"} ON $TABLE_CONTACTS($user)"

    /**
     * Builds the full version-36 schema directly, so new installs never pass through onUpgrade.
     * Each table is created before its indexes, because an index on a missing table fails.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        sqLiteDatabase.execSQL(TABLE_CONTACTS_CREATE)
        sqLiteDatabase.execSQL(TABLE_MESSAGES_CREATE)

        sqLiteDatabase.execSQL(TABLE_MESSAGES_INDEX_1)
        sqLiteDatabase.execSQL(TABLE_MESSAGES_INDEX_2)
        sqLiteDatabase.execSQL(TABLE_MESSAGES_INDEX_3)
        sqLiteDatabase.execSQL(TABLE_MESSAGES_INDEX_4)
        sqLiteDatabase.execSQL(TABLE_MESSAGES_INDEX_5)

        sqLiteDatabase.execSQL(TABLE_EMOJIS_CREATE)
        sqLiteDatabase.execSQL(TABLE_EMOJIS_INDEX_1)
        sqLiteDatabase.execSQL(TABLE_EMOJIS_INDEX_2)

        sqLiteDatabase.execSQL(TABLE_BANS_CREATE)
        sqLiteDatabase.execSQL(TABLE_CONTACTS_INDEX_1)
    }

    /**
     * Migrates one step at a time. Each block checks the current oldVersion, applies its change,
     * then raises oldVersion so the next block also runs. For example, a database at 16 adds
     * silent, then creates indexes at 17 and 18, and continues down to the last block. The blocks
     * must stay in ascending order for this chain to work.
     */
    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersionParam: Int, newVersion: Int) {
        var oldVersion = oldVersionParam
        if (oldVersion == 1) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_MESSAGES ADD COLUMN $message_status INTEGER DEFAULT 4")
            ++oldVersion
        }
        if (oldVersion == 2) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_MESSAGES ADD COLUMN $message_size INTEGER DEFAULT 0")
            ++oldVersion
        }
        // Versions 3 and 4 need the same change, so both jump straight to 5.
        if (oldVersion == 3 || oldVersion == 4) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_MESSAGES ADD COLUMN $thread_id TEXT DEFAULT NULL")
            oldVersion = 5
        }
        if (oldVersion == 5) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_MESSAGES ADD COLUMN $request_id INTEGER DEFAULT 0")
            ++oldVersion
        }
        if (oldVersion == 6) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $bitmap BLOB DEFAULT NULL")
            ++oldVersion
        }
        if (oldVersion == 7) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $openKey TEXT DEFAULT NULL")
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $useCrypt INTEGER DEFAULT 0")
            ++oldVersion
        }
        if (oldVersion == 8) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $status TEXT DEFAULT NULL")
            ++oldVersion
        }
        if (oldVersion == 9) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_MESSAGES ADD COLUMN $is_new INTEGER DEFAULT 1")
            ++oldVersion
        }
        if (oldVersion == 10) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_MESSAGES ADD COLUMN $lock INTEGER DEFAULT 0")
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $lock INTEGER DEFAULT 0")
            ++oldVersion
        }
        if (oldVersion == 11) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_MESSAGES ADD COLUMN $message_read_date INTEGER DEFAULT 0")
            ++oldVersion
        }
        if (oldVersion == 12) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $user_type INTEGER DEFAULT 1")
            ++oldVersion
        }
        if (oldVersion == 13) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_MESSAGES ADD COLUMN $group_user_name TEXT DEFAULT NULL")
            ++oldVersion
        }
        if (oldVersion == 14) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $visibility INTEGER DEFAULT 1")
            ++oldVersion
        }
        if (oldVersion == 15) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $phone_number TEXT DEFAULT NULL")
            ++oldVersion
        }
        if (oldVersion == 16) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $silent INTEGER DEFAULT 0")
            ++oldVersion
        }
        if (oldVersion == 17) {
            sqLiteDatabase.execSQL(TABLE_MESSAGES_INDEX_1)
            ++oldVersion
        }
        if (oldVersion == 18) {
            sqLiteDatabase.execSQL(TABLE_MESSAGES_INDEX_2)
            sqLiteDatabase.execSQL(TABLE_MESSAGES_INDEX_3)
            sqLiteDatabase.execSQL(TABLE_MESSAGES_INDEX_4)
            ++oldVersion
        }
        // Versions 19 through 22 need only the thread_id index, so all of them jump to 23.
        if (oldVersion in 19..22) {
            sqLiteDatabase.execSQL(TABLE_MESSAGES_INDEX_5)
            oldVersion = 23
        }
        if (oldVersion == 23) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_MESSAGES ADD COLUMN $group_user_id INTEGER")
            ++oldVersion
        }

        // Steps 24 to 27 depend on the build type. ITYS adds avatarType, complete and the emoji
        // table. RUTA adds the emoji table, avatarType and currentText. Steps 29 and 30 later add
        // the remaining column for the other build, so both builds end with the same columns. For
        // any other build type, a version from 24 to 27 matches none of the blocks after this one.
        if (Utils.getBuildType() == Constants.APP_ITYS) {
            if (oldVersion == 24) {
                sqLiteDatabase.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $avatarType INTEGER")
                // Backfills the new column from whether a stored bitmap exists: a row without a
                // bitmap gets 1, and a row with one gets 3.
                sqLiteDatabase.execSQL("UPDATE $TABLE_CONTACTS SET $avatarType=1 WHERE $bitmap ISNULL")
                sqLiteDatabase.execSQL("UPDATE $TABLE_CONTACTS SET $avatarType=3 WHERE $bitmap NOTNULL")

                ++oldVersion
            }
            if (oldVersion == 25) {
                sqLiteDatabase.execSQL("ALTER TABLE $TABLE_MESSAGES ADD COLUMN $complete INTEGER DEFAULT 1")
                ++oldVersion
            }
            if (oldVersion == 26) {
                // Runs the same backfill as step 24 again, for rows written after that step.
                sqLiteDatabase.execSQL("UPDATE $TABLE_CONTACTS SET $avatarType=1 WHERE $bitmap ISNULL")
                sqLiteDatabase.execSQL("UPDATE $TABLE_CONTACTS SET $avatarType=3 WHERE $bitmap NOTNULL")
                ++oldVersion
            }
            if (oldVersion == 27) {
                sqLiteDatabase.execSQL(TABLE_EMOJIS_CREATE)
                sqLiteDatabase.execSQL(TABLE_EMOJIS_INDEX_1)
                sqLiteDatabase.execSQL(TABLE_EMOJIS_INDEX_2)
                ++oldVersion
            }
        } else if (Utils.getBuildType() == Constants.APP_RUTA) {
            if (oldVersion == 24) {
                sqLiteDatabase.execSQL(TABLE_EMOJIS_CREATE)
                sqLiteDatabase.execSQL(TABLE_EMOJIS_INDEX_1)
                sqLiteDatabase.execSQL(TABLE_EMOJIS_INDEX_2)
                ++oldVersion
            }
            if (oldVersion == 25) {
                sqLiteDatabase.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $avatarType INTEGER")
                ++oldVersion
            }
            if (oldVersion == 26) {
                sqLiteDatabase.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $currentText text")
                ++oldVersion
            }
            // RUTA has nothing to change at 27 but still advances so the shared step 28 runs.
            if (oldVersion == 27) {
                ++oldVersion
            }
        }
        if (oldVersion == 28) {
            // Strips a fixed suffix from every stored user value in place. Rows without the suffix
            // are left as they are.
            sqLiteDatabase.execSQL("UPDATE $TABLE_CONTACTS SET $user=replace($user,'@chat.vendor.example','')")
            ++oldVersion
        }
        if (oldVersion == 29) {
            // ITYS gets currentText here. RUTA already added it at step 26, and adding it twice
            // would fail as a duplicate column.
            if (Utils.getBuildType() == Constants.APP_ITYS) {
                sqLiteDatabase.execSQL("ALTER TABLE $TABLE_CONTACTS ADD COLUMN $currentText text")
            }
            ++oldVersion
        }
        if (oldVersion == 30) {
            // RUTA gets complete here. ITYS already added it at step 25.
            if (Utils.getBuildType() == Constants.APP_RUTA) {
                sqLiteDatabase.execSQL("ALTER TABLE $TABLE_MESSAGES ADD COLUMN $complete INTEGER DEFAULT 1")
            }
            ++oldVersion
        }
        if (oldVersion == 31) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_MESSAGES ADD COLUMN $reply_id INTEGER")
            ++oldVersion
        }
        if (oldVersion == 32) {
            sqLiteDatabase.execSQL("ALTER TABLE $TABLE_MESSAGES ADD COLUMN $aspect_r TEXT")
            ++oldVersion
        }
        // Adds aspect_r only if the column is missing, because ALTER TABLE ADD COLUMN throws on a
        // duplicate column.
        if (oldVersion == 33) {
            oldVersion++
            if (!Utils.isFieldExist(sqLiteDatabase, TABLE_MESSAGES, aspect_r))
                sqLiteDatabase.execSQL("ALTER TABLE $TABLE_MESSAGES ADD COLUMN $aspect_r TEXT")
        }
        if (oldVersion == 34){
            sqLiteDatabase.execSQL(TABLE_BANS_CREATE)
            oldVersion++
        }
        // This is the final step, so nothing reads oldVersion after it and it is not increased.
        if (oldVersion == 35){
            sqLiteDatabase.execSQL(TABLE_CONTACTS_INDEX_1)
        }
    }



    /**
     * Returns every contact row with all columns. The caller closes the cursor.
     */
    fun readContacts(): Cursor {
        return readableDatabase.query(TABLE_CONTACTS, null, null, null,
            null, null, null)
    }

    /**
     * Returns the new row id, or -1 when a contact with the same user value already exists.
     * SQLiteDatabase.insert also returns -1 if the insert fails. Only the listed columns are set,
     * so visibility and silent take their table defaults of 1 and 0.
     */
    fun insertContact(_user: String, _name: String, _bitmap: ByteArray?,
                      _userType: Int, _openConversation: Int, _phoneNumber: String?,
                      _avatarType: Int): Long {
        return if (!isContactExists(_user)) {
            val cv = ContentValues()
            cv.put(user, _user)
            cv.put(name, _name)
            cv.put(openConversation, _openConversation)
            cv.put(bitmap, _bitmap)
            cv.put(user_type, _userType)
            cv.put(avatarType, _avatarType)
            cv.put(phone_number, _phoneNumber)
            writableDatabase.insert(TABLE_CONTACTS, null, cv)
        } else {
            -1
        }
    }

    /**
     * Deletes only the contact row. Its messages stay until clearMessages removes them.
     */
    fun deleteContact(id: Int) {
        writableDatabase.delete(TABLE_CONTACTS, "$_id=$id", null)
    }

    /**
     * Returns a cursor with only the bitmap column, matched by _id through a bound argument.
     */
    fun getContactBitmap(id: Int): Cursor{
        return readableDatabase.query(TABLE_CONTACTS, arrayOf(bitmap), "$_id=?", arrayOf(id.toString()),
            null, null, null)
    }

    /**
     * Updates only the columns whose arguments carry a value. Object-typed ones count when
     * non-null. The Int ones openConversation, useCrypt and avatarType count only when above 0, so
     * this method cannot write 0 to them. For example, modifyContact(5, _name = "A") sets only
     * name on row 5. A call with no usable arguments leaves cv empty and skips the update.
     */
    fun modifyContact(id: Int, _user: String? = null, _name: String? = null,
                      _openConversation: Int = 0,
                      _bitmap: ByteArray? = null, _openKey: String? = null,
                      _useCrypt: Int = 0, _status: String? = null, _lock: Boolean? = null,
                      _userType: Int? = null, _visibility: Int? = null,
                      _phoneNumber: String? = null, _silent: Boolean? = null,
                      _avatarType: Int = 0) {

        val cv = ContentValues()
        if(_user != null)
            cv.put(user, _user)
        if(_name != null)
            cv.put(name, _name)
        if(_openConversation>0)
            cv.put(openConversation, _openConversation)
        if(_bitmap != null)
            cv.put(bitmap, _bitmap)
        if(_openKey != null)
            cv.put(openKey, _openKey)
        if(_useCrypt>0)
            cv.put(useCrypt, _useCrypt)
        if(_status != null)
            cv.put(status, _status)
        if(_lock != null)
            // ContentValues stores the Boolean, and SQLite keeps it as 1 or 0 in the integer
            // column.
            cv.put(lock, _lock)
        if(_userType != null)
            cv.put(user_type, _userType)
        if(_visibility != null)
            cv.put(visibility, _visibility)
        if(_phoneNumber != null)
            cv.put(phone_number, _phoneNumber)
        if(_silent != null)
            cv.put(silent, _silent)
        if(_avatarType > 0)
            cv.put(avatarType, _avatarType)
        if (cv.size() > 0)
            writableDatabase.update(TABLE_CONTACTS, cv, "$_id=$id", null)
    }

    /**
     * Returns true when at least one contact has exactly this user value. A failed query is logged
     * and reported as false.
     */
    fun isContactExists(_user: String): Boolean {
        var succ = false
        try{
            val readableDatabase = readableDatabase;
            val count = queryNumEntries(readableDatabase, TABLE_CONTACTS, "$user = ${DatabaseUtils.sqlEscapeString(_user)}")
            if (count>0)
                succ=true
        }catch (ex: Exception){
            ex.printStackTrace()
        }
        return succ
    }

    /**
     * Returns the _id of the first row with this user value. With no match, moveToFirst leaves the
     * cursor before the first row, getInt throws, the empty catch swallows it, and -1 is returned.
     */
    fun getContactId(_user: String): Int {
        var ret = -1
        var cur: Cursor? = null
        try{
            cur = readableDatabase.query(TABLE_CONTACTS, arrayOf(_id), "$user = ${DatabaseUtils.sqlEscapeString(_user)}",
                null, null, null, null)
            cur!!.moveToFirst()
            ret = cur.getInt(0)
        }catch (e: Exception){}
        finally{
            cur?.close()
        }
        return ret
    }

    /**
     * Sets openConversation to 1 for every contact whose user_type is 1. The unread counters below
     * count only contacts where it is 2.
     */
    fun closeAllConversations() {
        val cv = ContentValues()
        cv.put(openConversation, 1)
        val where = "$user_type=1"
        writableDatabase.update(TABLE_CONTACTS, cv, where, null)
    }

    //MESSAGES
    fun readMessageIds(userId: Int, connectionUserId: Int): Array<Long>{
        val columns = arrayOf(_id)
        val selection = "($contactFromId = $userId AND $contactToId = $connectionUserId) OR " +
                "($contactFromId = $connectionUserId AND $contactToId = $userId)"
        val orderBy = "$message_date DESC"
        val cur = readableDatabase.query(TABLE_MESSAGES, columns, selection, null, null, null, orderBy)
        val ids = ArrayList<Long>()
        if(cur.moveToFirst()){
            do{
                ids += cur.getLong(0)
            }while (cur.moveToNext())
            cur.close()
        }
        return ids.toTypedArray()
    }

    /**
     * Returns the id of a message from this contact with message_read_date still 0, or -1 when
     * there is none. No sort order is given, so SQLite picks which matching row comes first.
     */
    fun getFirstUnreadMessageId(userId: Int): Long{
        var retId: Long = -1
        val columns = arrayOf(_id)
        val selection = "($contactFromId = $userId) AND $message_read_date=0"
        val cur = readableDatabase.query(TABLE_MESSAGES, columns, selection, null, null, null, null)

        if (cur.moveToFirst()){
            retId = cur.getLong(0)
            cur.close()
        }
        return retId
    }

    /**
     * Returns one page of at most 30 messages between the two contacts, newest first. pos is the
     * number of rows to skip, in SQLite's "offset, count" LIMIT form. For example, pos 60 gives
     * "60, 30", which is rows 61 to 90, and the default -1 gives "30", the newest page.
     */
    fun readMessagesLimit(userId: Int, connectionUserId: Int, pos: Int = -1): Cursor {
        val selection = "($contactFromId = $userId AND $contactToId = $connectionUserId) OR " +
                "($contactFromId = $connectionUserId AND $contactToId = $userId)"
        val orderBy = "$message_date DESC"
        val pageSize = 30
        val limit = if (pos == -1) pageSize.toString() else "$pos, $pageSize"
        return readableDatabase.query(TABLE_MESSAGES, null, selection, null,
            null, null, orderBy, limit)
    }

    /**
     * Returns the newest pos messages of the conversation with no offset. For example, pos 45
     * gives the latest 45 rows.
     */
    fun readMessagesLimitLast(userId: Int, connectionUserId: Int, pos:Int) : Cursor {
        val selection = "($contactFromId = $userId AND $contactToId = $connectionUserId) OR " +
                "($contactFromId = $connectionUserId AND $contactToId = $userId)"
        val orderBy = "$message_date DESC"
        val limit = pos.toString()
        return readableDatabase.query(TABLE_MESSAGES, null, selection, null,
            null, null, orderBy, limit)
    }

    /**
     * Returns the whole conversation between the two contacts, newest first, with no limit.
     */
    fun readMessages(userId: Int, connectionUserId: Int): Cursor {
        val selection = "($contactFromId = $userId AND $contactToId = $connectionUserId) OR " +
                "($contactFromId = $connectionUserId AND $contactToId = $userId)"
        val orderBy = "$message_date DESC"
        return readableDatabase.query(TABLE_MESSAGES, null, selection, null,
            null, null, orderBy, null)
    }

    /**
     * Looks up a message by its row id.
     */
    fun readMessage(chatId: Long): Cursor =
        readableDatabase.query(TABLE_MESSAGES, null, "$_id = $chatId", null,
            null, null, null)


    /**
     * Looks up messages by the string stored in thread_id, using a bound argument.
     */
    fun readMessage(packetId: String): Cursor {
        return readableDatabase.query(TABLE_MESSAGES, null, thread_id+" = ?", arrayOf(packetId),
            null, null, null)
    }

    /**
     * Returns at most one row, the newest message between the two contacts.
     */
    fun readLastMessage(userId: Int, connectionUserId: Int): Cursor {
        val selection = "(($contactFromId = $userId AND $contactToId = $connectionUserId) OR " +
                "($contactFromId = $connectionUserId AND $contactToId = $userId))"
        val orderBy = "$message_date DESC"
        val limit = "1"
        return readableDatabase.query(TABLE_MESSAGES, null, selection, null,
            null, null, orderBy, limit)
    }

    /**
     * Uses bound arguments. The first four fill the two direction pairs, the next two are the
     * message_type values 3 and 5, and the last three are the message_status values 4, 6 and 5.
     * The arguments must stay in the same order as the placeholders.
     */
    fun readMessagesMedia(userId: Int, connectionUserId: Int): Cursor {
        val selection = "(($contactFromId = ? AND $contactToId = ?) OR ($contactFromId = ? " +
                "AND $contactToId = ?)) AND $message_type IN (?,?) AND $message_status IN (?,?,?)"
        val selectionArgs = arrayOf(
            userId.toString(), connectionUserId.toString(),
            connectionUserId.toString(), userId.toString(),
            3.toString(), 5.toString(),
            4.toString(), 6.toString(), 5.toString()
        )
        val orderBy = "$message_date DESC"
        return readableDatabase.query(
            TABLE_MESSAGES, null, selection, selectionArgs,
            null, null, orderBy, null
        )
    }

    /**
     * Writes every column, so the table defaults are never used here. The Boolean lock and
     * complete are stored as 1 or 0, and null reply_id or aspect_r become SQL NULL. Returns the
     * new row id, or -1 if the insert fails.
     */
    fun insertMessage(_contactFromId: Int, _contactToId: Int,
                      _message_text: String, _message_date: Long,
                      _message_type: Int, _message_status: Int,
                      _message_size: Long, _thread_id: String,
                      _lock: Boolean, _message_read_date: Long, _groupUserName: String?,
                      _groupUserId: Int, _complete: Boolean, _reply_id: Long?, _aspect_r: String?): Long {
        val cv = ContentValues()
        cv.put(contactFromId, _contactFromId)
        cv.put(contactToId, _contactToId)
        cv.put(message_text, _message_text)
        cv.put(message_date, _message_date)
        cv.put(message_type, _message_type)
        cv.put(message_status, _message_status)
        cv.put(message_size, _message_size)
        cv.put(thread_id, _thread_id)
        cv.put(lock, _lock)
        cv.put(message_read_date, _message_read_date)
        cv.put(group_user_name, _groupUserName)
        cv.put(group_user_id, _groupUserId)
        cv.put(complete, _complete)
        cv.put(reply_id, _reply_id)
        cv.put(aspect_r, _aspect_r)
        return writableDatabase.insert(TABLE_MESSAGES, null, cv)
    }

    /**
     * Deletes a single message by _id.
     */
    fun deleteMessage(id: Long) {
        writableDatabase.delete(TABLE_MESSAGES, "$_id=$id", null)
    }

    /**
     * Sets message_status on a single message by _id.
     */
    fun setMessageStatus(id: Long, _message_status: Int){
        val cv = ContentValues()
        cv.put(message_status, _message_status)
        writableDatabase.update(TABLE_MESSAGES, cv,"$_id=$id", null)
    }

    /**
     * Sets the status on messages whose thread_id equals packetId and that involve userId in
     * either direction. The packetId is quoted with sqlEscapeString before it goes into the SQL.
     */
    fun confirmMessage(packetId: String, userId: Int, messageStatus: Int){
        val cv = ContentValues()
        cv.put(message_status, messageStatus)
        writableDatabase.update(TABLE_MESSAGES, cv, "($contactToId=$userId OR $contactFromId=$userId) AND $thread_id=${DatabaseUtils.sqlEscapeString(packetId)}", null)
    }

    /**
     * With a contact id, deletes that contact's sent and received messages. With null, the WHERE
     * clause stays null and delete removes every row in the messages table.
     */
    fun clearMessages(userId: Int?) {
        var where: String? = null
        if (userId != null)
            where = "$contactFromId = $userId OR $contactToId = $userId"
        writableDatabase.delete(TABLE_MESSAGES, where, null)
    }

    /**
     * True when a message with this thread_id exists that was not sent by connectionId. Query
     * errors are swallowed and give false.
     */
    fun isMsgExists(threadId: String, connectionId: Int): Boolean {
        var succ = false
        try{
            val readableDatabase = readableDatabase
            val count = queryNumEntries(readableDatabase, TABLE_MESSAGES, "$thread_id = ${DatabaseUtils.sqlEscapeString(threadId)} AND $contactFromId != $connectionId")
            if (count>0)
                succ = true
        }
        catch (e: Exception){}
        return succ
    }

    /**
     * Builds ChatItem objects from messages with status 2 and a type among 1, 6, 8 and 7, ordered
     * by message_date ascending, so the oldest come first. Any failure is logged and returns the
     * items collected so far, which may be an empty list.
     */
    fun getRejectedMessages(): List<ChatItem>{

        val items = mutableListOf<ChatItem>()
        try {
            val selection = "$message_status = ? AND $message_type IN (?,?,?,?)"
            val order = "$message_date"
            val args = arrayOf(2.toString(), 1.toString(),
                6.toString(), 8.toString(), 7.toString())
            val cur = readableDatabase.query(
                TABLE_MESSAGES, null, selection,
                args, null, null, order, null
            )

            if(cur.moveToFirst()) {
                do
                    items += ChatItem(cur)
                while (cur.moveToNext())
            }
            cur.close()
        }catch (ex: Exception){
            ex.printStackTrace()
        }
        return items
    }

    /**
     * Stamps the current time on every unread message sent by either contact id. The filter checks
     * only contactFromId, not the recipient.
     */
    fun setMessagesRead(userId: Int, connectionUserId: Int){
        val cv = ContentValues()
        cv.put(message_read_date, Utils.getUnixTime())
        writableDatabase.update(TABLE_MESSAGES, cv, "($contactFromId = $userId AND $message_read_date=0) OR ($contactFromId = $connectionUserId AND $message_read_date=0)", null)
    }

    /**
     * Sets an explicit read date on one message, for example one taken from the other side instead
     * of the local clock.
     */
    fun setMessageReadDate(chatId: Long, date: Long){
        val cv = ContentValues()
        cv.put(message_read_date, date)
        writableDatabase.update(TABLE_MESSAGES, cv, "$_id=$chatId", null)
    }

    /**
     * Counts messages from this contact that still have message_read_date 0. The count query
     * always returns one row, so moveToFirst succeeds even when the count is 0.
     */
    fun getMessagesUnreadCount(userId: Int): Int{
        val selection = "$contactFromId = $userId AND $message_read_date=0"
        val mCount = readableDatabase.rawQuery("select count(*) from $TABLE_MESSAGES where $selection", null)

        mCount.moveToFirst()
        val count = mCount.getInt(0)
        mCount.close()
        return count
    }

    /**
     * Returns this contact's unread messages, leaving out message types 2, 3, 4 and 5.
     */
    fun getUnreadMessages(userId: Int): Cursor {
        val selection = "$contactFromId = $userId AND $message_read_date=0 AND " +
                "($message_type!=2 AND " +
                "$message_type!=4 AND " +
                "$message_type!=3 AND " +
                "$message_type!=5)"
        return readableDatabase.query(
            TABLE_MESSAGES, null, selection,
            null, null, null, null, null
        )
    }

    /**
     * Joins every message with every contact and keeps pairs where the contact sent the message.
     * It then counts distinct contacts that have openConversation 2, user_type 1, visibility 1 and
     * at least one unread message from them. Only column 0, the count, is read. For example, two
     * such contacts with five unread messages in total give 2. Errors are logged and leave the
     * count at 0.
     */
    fun getConversationUnreadCount(): Int {
        var count: Int = 0
        val select = "select count(DISTINCT $TABLE_CONTACTS.$_id), $TABLE_CONTACTS.$_id from $TABLE_MESSAGES, $TABLE_CONTACTS"
        val where = " where ${TABLE_CONTACTS}.$openConversation = 2 AND $TABLE_MESSAGES.$message_read_date=0 AND $TABLE_CONTACTS.$user_type = 1 AND $TABLE_CONTACTS.$visibility = 1 AND $TABLE_MESSAGES.$contactFromId = $TABLE_CONTACTS.$_id"

        try {
            val mCount =
                readableDatabase.rawQuery("$select$where", null)

            mCount.moveToFirst()
            count = mCount.getInt(0)
            mCount.close()
        }catch (ex: Exception){
            ex.printStackTrace()
        }
        return count
    }

    /**
     * Same count as getConversationUnreadCount, but for contacts with user_type 2 or 3.
     */
    fun getGroupUnreadCount(): Int{
        var count = 0
        val select = "select count(DISTINCT $TABLE_CONTACTS.$_id), $TABLE_CONTACTS.$_id from $TABLE_MESSAGES, $TABLE_CONTACTS"
        val where = " where $TABLE_CONTACTS.$openConversation = 2 AND $TABLE_MESSAGES.$message_read_date=0 AND ($TABLE_CONTACTS.$user_type = 2 OR $TABLE_CONTACTS.$user_type = 3) AND $TABLE_CONTACTS.$visibility = 1 AND $TABLE_MESSAGES.$contactFromId = $TABLE_CONTACTS.$_id"
        try{
            val mCount = readableDatabase.rawQuery("$select$where", null)
            mCount.moveToFirst()
            count = mCount.getInt(0)
            mCount.close()
        }
        catch (ex: Exception){
            ex.printStackTrace()
        }

        return count
    }

    /**
     * Deletes locked messages whose lock has run out: already read, with read date plus
     * lockTimeout×1000 below the current time, and status 4, 5 or 6. For example, lockTimeout 30
     * adds 30000 to message_read_date before comparing. The product is an Int, so lockTimeout must
     * stay at or below 2147483 to fit. Returns the number of rows deleted.
     */
    fun clearLockMessages(lockTimeout: Int): Int {
        val curDate = Utils.getUnixTime()

        val longLockTimeout = (lockTimeout)*1000

        val where = "$lock = 1 AND $message_read_date > 0 AND ($message_read_date+$longLockTimeout) < $curDate AND ($message_status = " +
                "4" +
                " OR $message_status = " +
                "6" +
                " OR $message_status = " +
                "5" + ")"
        return writableDatabase.delete(TABLE_MESSAGES, where, null)
    }

    /**
     * Returns the newest message with this thread_id, at most one row. The id is quoted with
     * sqlEscapeString.
     */
    fun getChatItemByPacketId(id: String): Cursor {
        val selection = "$thread_id = ${DatabaseUtils.sqlEscapeString(id)}"
        val orderBy = "$message_date DESC"
        return readableDatabase.query(TABLE_MESSAGES, null, selection, null, null, null, orderBy, "1")
    }

    /**
     * Returns the message with this _id. The quoted number still matches, because SQLite converts
     * the text to match the integer primary key.
     */
    fun getChatItemById(id: Long): Cursor {
        val selection = "$_id = '$id'"
        val orderBy = "$message_date DESC"
        return readableDatabase.query(TABLE_MESSAGES, null, selection, null, null, null, orderBy, "1")
    }

    /**
     * Replaces the stored text of one message by _id.
     */
    fun setMessageText(id: Long, text: String) {
        val cv = ContentValues()
        cv.put(message_text, text)
        writableDatabase.update(TABLE_MESSAGES, cv, "$_id=$id", null)
    }

    /**
     * Replaces the message_type of one message by _id.
     */
    fun setMessageType(id: Long, type: Int) {
        val cv = ContentValues()
        cv.put(message_type, type)
        writableDatabase.update(TABLE_MESSAGES, cv, "$_id=$id", null)
    }

    /**
     * Replaces the aspect_r text of one message by _id.
     */
    fun setMessageAspectR(id: Long, text: String) {
        val cv = ContentValues()
        cv.put(aspect_r, text)
        writableDatabase.update(TABLE_MESSAGES, cv, "$_id=$id", null)
    }

    /**
     * Returns one page of 20 messages involving connectionUserId whose type is 1, 6 or 13 and
     * whose text contains query. The query is wrapped in % and quoted as a literal, so any % or _
     * inside it still act as LIKE wildcards. page 0 gives "0, 20", and page 2 gives "40, 20".
     */
    fun searchAllMessagesByCount(connectionUserId: Int, query: String, page: Int): Cursor{
        val selection = "($contactFromId = $connectionUserId OR $contactToId = $connectionUserId) AND " +
                "($message_type = 1 OR $message_type = 6 OR " +
                "$message_type = 13) AND $message_text LIKE ${DatabaseUtils.sqlEscapeString("%$query%")}"
        val orderBy = "$message_date DESC"
        val count = 20
        val limit = "${page*count}, $count"
        return readableDatabase.query(TABLE_MESSAGES, null, selection, null, null, null, orderBy, limit)
    }

    /**
     * Joins messages with contacts of user_type 1 that sent or received them. Leaving out
     * connectionUserId means each message is matched to the other party of the conversation. Rows
     * hold the columns of both tables, including two named _id and two named lock. Pages hold 20
     * rows, as in searchAllMessagesByCount.
     */
    fun searchDialogMessagesByCount(connectionUserId: Int, query: String, page: Int): Cursor{
        val selection = "($TABLE_MESSAGES.$contactFromId = $TABLE_CONTACTS.$_id OR $TABLE_MESSAGES.$contactToId = $TABLE_CONTACTS.$_id) AND " +
                "$TABLE_CONTACTS.$user_type = 1 AND $message_text LIKE ${DatabaseUtils.sqlEscapeString("%$query%")} AND $TABLE_CONTACTS.$_id != $connectionUserId"
        val orderBy = "$message_date DESC"
        val count = 20
        val limit = "${page*count}, $count"
        return readableDatabase.query(TABLE_MESSAGES+", "+TABLE_CONTACTS, null, selection, null, null, null, orderBy, limit)
    }

    /**
     * Same join and paging as searchDialogMessagesByCount, for contacts with user_type 2 or 3 and
     * without excluding any contact.
     */
    fun searchGroupMessagesByCount(query: String, page: Int): Cursor{
        val selection = "($TABLE_MESSAGES.$contactFromId = $TABLE_CONTACTS.$_id OR $TABLE_MESSAGES.$contactToId = $TABLE_CONTACTS.$_id) AND " +
                "($TABLE_CONTACTS.$user_type = 3 OR $TABLE_CONTACTS.$user_type = 2) AND " +
                "$message_text LIKE ${DatabaseUtils.sqlEscapeString("%$query%")}"
        val orderBy = "$message_date DESC"
        val count = 20
        val limit = "${page*count}, $count"
        return readableDatabase.query(TABLE_MESSAGES+", "+TABLE_CONTACTS, null, selection, null, null, null, orderBy, limit)
    }

    /**
     * Same join and paging, limited to contacts with user_type 4.
     */
    fun searchBroadcastMessagesByCount(query: String, page: Int): Cursor{
        val selection = "($TABLE_MESSAGES.$contactFromId = $TABLE_CONTACTS.$_id OR $TABLE_MESSAGES.$contactToId = $TABLE_CONTACTS.$_id) AND " +
                "$TABLE_CONTACTS.$user_type = 4 AND $message_text LIKE ${DatabaseUtils.sqlEscapeString("%$query%")}"
        val orderBy = "$message_date DESC"
        val count = 20
        val limit = "${page*count}, $count"
        return readableDatabase.query(TABLE_MESSAGES+", "+TABLE_CONTACTS, null, selection, null, null, null, orderBy, limit)
    }

    /**
     * Uses Anko's update builder to set message_status to 2 on every row where it is 3, binding 3
     * to the ? placeholder. The number of updated rows is logged.
     */
    fun convertInProgressToRejected() {
        val res = writableDatabase.update(TABLE_MESSAGES, message_status to 2).whereSimple("$message_status=?", 3.toString()).exec()
        logd(this, "convertInProgressToRejected res $res")
    }

//EMOJIS

    private fun getEmojiCounter(_emoji: String): Int? {
        var ret: Int? = null
        var cur: Cursor? = null
        try {
            cur = readableDatabase.query(
                TABLE_EMOJIS, arrayOf(emojiCounter),
                "$emoji=?",
                arrayOf(_emoji),
                null, null, null
            )
            if(cur!= null && cur.count>0) {
                cur.moveToFirst()
                ret = cur.getInt(0)
            }
        }
        catch (ex: Exception){
            ex.printStackTrace()
        }
        cur?.close()
        return ret
    }

    /**
     * exists picks the path: update the row matched by emoji, or insert a new row that includes
     * the emoji text. Both paths also set lastDate to the current time.
     */
    private fun setEmojiCounter(_emoji: String, _emojiCounter: Int, exists: Boolean)
    {
        val contentValues = ContentValues()
        contentValues.put(emojiCounter, _emojiCounter)
        contentValues.put(lastDate, Utils.getUnixTime())
        if(exists)
            writableDatabase.update(TABLE_EMOJIS, contentValues, "$emoji=?", arrayOf(_emoji))
        else{
            contentValues.put(emoji, _emoji)
            writableDatabase.insert(TABLE_EMOJIS, null, contentValues)
        }
    }

    /**
     * Adds counter to the stored total by reading it first and then writing the sum. For example,
     * a stored 4 plus counter 2 gives 6, and an emoji not yet stored starts at counter.
     */
    fun incrementEmojiCounter(emoji: String, counter: Int) {
        val emojiCounter = getEmojiCounter(emoji)
        if(emojiCounter == null)
            setEmojiCounter(emoji, counter, false)
        else
            setEmojiCounter(emoji, emojiCounter + counter, true)
    }

    /**
     * Returns the emoji with the highest counter, or null when the table is empty. Ties are left
     * to SQLite's row order.
     */
    fun getPopularEmoji(): String? {
        var ret: String? = null
        val cur = readableDatabase.query(
            TABLE_EMOJIS, arrayOf(emoji),
            null, null, null,
            null, "$emojiCounter DESC", "1"
        )

        if(cur!= null && cur.count>0) {
            cur.moveToFirst()
            ret = cur.getString(0)
        }
        cur.close()
        return ret
    }


    //BANS
    fun getBanUsers(): Cursor {
        val cursor = writableDatabase.query(TABLE_BANS, null, null, null,
            null, null, null)

        return cursor
    }

    /**
     * Collects the user value of every ban row, read from column index 1 as fixed by
     * TABLE_BANS_CREATE.
     */
    fun getBanUsers2(): ArrayList<String> {
        val cursor = writableDatabase.select(TABLE_BANS)
        val items = ArrayList<String>()
        cursor.exec {
                if(moveToFirst()) {
                    do{
                        items.add(getString(1))
                    }while (moveToNext())
                }
            }

        return items
    }

    /**
     * Inserts a ban row from its two fields. A null user is stored as SQL NULL.
     */
    fun insertBanUserOld(_user: String?, _ban_time: Long): Long {
        val cv = ContentValues()
        cv.put(user, _user)
        cv.put(ban_time, _ban_time)

        return writableDatabase.insert(TABLE_BANS, null, cv)
    }

    /**
     * Inserts whatever ContentValues the caller built. Its keys must be the table's column names,
     * user and ban_time.
     */
    fun insertBanUser(cv: ContentValues): Long{
        return writableDatabase.insert(TABLE_BANS, null, cv)
    }

    /**
     * Deletes ban rows whose user equals the argument, bound as a parameter.
     */
    fun deleteBanUser2(_user: String) {
        writableDatabase.delete(TABLE_BANS, "$user = ?", arrayOf(_user))
    }

    /**
     * Deletes ban rows matching a caller-supplied WHERE fragment, with args filling its ?
     * placeholders in order.
     */
    fun deleteBanUser(selection: String, vararg args: String) {
        writableDatabase.delete(TABLE_BANS, selection, args)
    }
    /**
     * Scans all ban rows and compares column 1, the user, with the argument. return@exec leaves
     * the lambda at the first match, so scanning stops there.
     */
    fun isBanned(_user: String): Boolean {
        var isBanned = false
        writableDatabase.select(TABLE_BANS).exec {
            if(moveToFirst()) {
                do{
                    if(getString(1) == _user)
                    {
                        isBanned=true
                        return@exec
                    }
                }while (moveToNext())
            }
        }
        return isBanned
    }
}
