/*
 * Stores call history in a single SQLite table and turns its rows into HistoryItemDB objects.
 * Reads return the newest 200 calls, either all of them or those for one phone number. The write
 * methods are synchronized on this helper. The call direction is stored as an enum ordinal and
 * read back by index, so the row layout and the CallDirection order must stay stable. Schema
 * version 2 adds an index on the call date, and onUpgrade creates it for version 1 databases.
 */
package kz.prilano.call.api

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kz.prilano.VTalk.CallDirection
import kz.prilano.call.model.db.HistoryItemDB
import kz.prilano.call.utils.attachDomain

class DataBaseCall(context: Context)
    : SQLiteOpenHelper(context, "AppDB", null, 2) {
    private val TABLE_HISTORY = "TblHistory"
    private val HISTORY_ID = "_id"
    private val HISTORY_USER = "phone_number"
    private val HISTORY_DIRECTION = "direction"
    private val HISTORY_DATE = "call_date"
    private val HISTORY_DURATION = "duration"
    /**
     * getHistoryItems reads columns by position 0..4 in colNames order, so this column set and the
     * cursor getters must change together.
     */
    private val CREATE_TABLE_HISTORY = "create table $TABLE_HISTORY ($HISTORY_ID integer primary key autoincrement," +
            " $HISTORY_USER text, $HISTORY_DIRECTION integer, $HISTORY_DATE integer, $HISTORY_DURATION integer)"
    private val TABLE_HISTORY_INDEX_1 = "CREATE INDEX INDEX_1 ON $TABLE_HISTORY($HISTORY_USER)"
    private val TABLE_HISTORY_INDEX_2 = "CREATE INDEX INDEX_2 ON $TABLE_HISTORY($HISTORY_DATE)"

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_TABLE_HISTORY)
        db.execSQL(TABLE_HISTORY_INDEX_1)
        db.execSQL(TABLE_HISTORY_INDEX_2)
    }

    /**
     * Only oldVersion 1 is migrated: it gains the date index, which matches what onCreate builds
     * for version 2. Other starting versions are left untouched.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        var version = oldVersion
        // Version 1 databases lack the index on the call date
        when (version) {
            1 -> {
                db.execSQL(TABLE_HISTORY_INDEX_2)
                version++
            }
        }
    }

    /**
     * A null user returns calls for every number, while a non-null user is bound as a query
     * parameter on phone_number. The result holds at most 200 rows, newest call_date first, and is
     * empty when nothing matches.
     */
    fun getHistoryItems(user: String? = null): List<HistoryItemDB> {
        val ret = mutableListOf<HistoryItemDB>()
        val sel: String?
        val selArgs: Array<String>?
        if (user != null) {
            sel = "$HISTORY_USER=?"
            selArgs = arrayOf(user)
        } else {
            sel = null
            selArgs = null
        }
        var limit = "200"
        var orderBy: String? = "$HISTORY_DATE desc"
        val colNames = arrayOf(HISTORY_ID, HISTORY_USER, HISTORY_DIRECTION, HISTORY_DATE, HISTORY_DURATION)
        val cur = readableDatabase.query(TABLE_HISTORY, colNames, sel, selArgs,
                null, null, orderBy, limit)
        if (cur.moveToFirst()) {
            do {
                // The direction is decoded as an index into CallDirection.values(), so reordering
                // that enum remaps stored rows. The stored number passes through attachDomain
                // before use.
                ret.add(HistoryItemDB(cur.getInt(0), cur.getString(1).attachDomain(),
                        CallDirection.values()[cur.getInt(2)], cur.getLong(3), cur.getInt(4)))
            } while (cur.moveToNext())
        }
        // The cursor is closed only after every row has been copied into ret.
        cur.close()
        return ret
    }

    @Synchronized
    fun addHistoryItem(item: HistoryItemDB): Int {
        val cv = ContentValues()
        cv.put(HISTORY_USER, item.user)
        cv.put(HISTORY_DIRECTION, item.direction.ordinal)
        cv.put(HISTORY_DATE, item.date)
        cv.put(HISTORY_DURATION, item.duration)
        return writableDatabase.insert(TABLE_HISTORY, null, cv).toInt()
    }

    @Synchronized
    fun updateHistoryItem(item: HistoryItemDB) {
        val sel = "$HISTORY_ID=?"
        val selArgs = arrayOf(item.id.toString())
        val cv = ContentValues()
        cv.put(HISTORY_DIRECTION, item.direction.ordinal)
        cv.put(HISTORY_DATE, item.date)
        cv.put(HISTORY_DURATION, item.duration)
        writableDatabase.update(TABLE_HISTORY, cv, sel, selArgs)
    }

    @Synchronized
    fun deleteHistoryItem(id: Int) {
        val sel = "$HISTORY_ID=?"
        val selArgs = arrayOf(id.toString())
        writableDatabase.delete(TABLE_HISTORY, sel, selArgs)
    }

    @Synchronized
    fun clear() {
        writableDatabase.delete(TABLE_HISTORY, null, null)
    }
}
