// Stand-in for Anko SQLite (org.jetbrains.anko.db) query builders: only the members this app calls.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

fun SQLiteDatabase.select(tableName: String) = SelectQueryBuilder(this, tableName)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    /**
     * Queries every row and column of the table and runs [f] on the cursor, closing it afterwards.
     */
    fun <T> exec(f: Cursor.() -> T): T = db.query(tableName, null, null, null, null, null, null).use { it.f() }
}

class UpdateQueryBuilder(
        private val db: SQLiteDatabase,
        private val tableName: String,
        private val values: Array<out Pair<String, Any?>>
) {
    private var selection: String? = null
    private var selectionArgs: Array<out String>? = null

    fun whereSimple(select: String, vararg args: String): UpdateQueryBuilder {
        selection = select
        selectionArgs = args
        return this
    }

    /**
     * Returns the number of rows updated.
     */
    fun exec(): Int {
        val cv = ContentValues()
        values.forEach { (key, value) ->
            when (value) {
                null -> cv.putNull(key)
                is Int -> cv.put(key, value)
                is Long -> cv.put(key, value)
                is String -> cv.put(key, value)
                else -> throw IllegalArgumentException("Column $key has wrong type ${value.javaClass.name}")
            }
        }
        return db.update(tableName, cv, selection, selectionArgs)
    }
}
