/*
 * Keeps app-wide settings in one instance, reading them from the default SharedPreferences and
 * writing each change back at once with a blocking commit. Most settings cache their value in a
 * field and treat 0 or null as not yet loaded, so they reread storage until something else is
 * stored. It also lazily builds a CryptHelper from the stored connection password, caches the
 * country list and keeps an in-memory emoji usage counter. Callers get it through getInstance,
 * which builds it on the application context.
 */
package kz.prilano.VTalk.repo

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import kz.prilano.VTalk.Constants
import kz.prilano.VTalk.api.Preferences
import kz.prilano.VTalk.api.getPreferences
import kz.prilano.VTalk.api.database.DataHelper
import kz.prilano.VTalk.api.database.getDataHelper
import kz.prilano.VTalk.core.CountryItem
import kz.prilano.VTalk.core.CryptHelper
import kz.prilano.VTalk.utils.Utils

/**
 * The private constructor means every instance comes from getInstance, and the held context lets
 * the getters below resolve the data helper and contact manager on each call.
 */
class CurrentState private constructor(private val context: Context) : Constants {

    private val preferenceManager: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val preferences: Preferences = context.getPreferences()
    private var cryptHelperField: CryptHelper? = null
    private var countryItemsField: ArrayList<CountryItem>? = null
    private var emojiMap: HashMap<String, Int>? = null

    val dataHelper: DataHelper
        get() = context.getDataHelper()

    val contactManager: ContactManager
        get() = context.getContactManager()

    /**
     * Filled by readPrefs during construction, so the getter never goes back to storage.
     */
    private var _theme = 0
    var theme: Int
        get() = _theme
        set(value) {
            _theme = value
            val editor = preferenceManager.edit()
            editor.putInt("theme", _theme)
            editor.commit()
        }

    /**
     * Because 0 marks the field as unloaded, a stored value of 0 makes every get read preferences
     * again, and the same holds for the Int and Long settings below.
     */
    var backgroundType = 0
        get() {
            if (field == 0)
                field = preferenceManager.getInt("backgroundType", 0)
            return field
        }
        set(value) {
            field = value

            val editor = preferenceManager.edit()
            editor.putInt("backgroundType", field)
            editor.commit()
        }

    /**
     * Not cached: each read goes to preferences and returns 0 when nothing was stored.
     */
    var ffMpegSize: Long
        get() = preferenceManager.getLong("ffMpegSize", 0)
        set(size) {
            val editor = preferenceManager.edit()
            editor.putLong("ffMpegSize", size)
            editor.commit()
        }

    var lastScanBook: Long = 0
        get() {
            if (field == 0L)
                field = preferenceManager.getLong("lastScanBook", 0)
            return field
        }
        set(value) {
            field = value
            val editor = preferenceManager.edit()
            editor.putLong("lastScanBook", field)
            editor.commit()
        }

    var prevVersion: Int = 0
        get() {
            if (field == 0)
                field = preferenceManager.getInt("prevVersion", 0)
            return field
        }
        set(value) {
            field = value
            val editor = preferenceManager.edit()
            editor.putInt("prevVersion", value)
            editor.commit()
        }

    var keyboardHeight: Int = 0
        get() {
            if (field == 0)
                field = preferenceManager.getInt("keyboardHeight", 0)
            return field
        }
        set(value) {
            field = value
            val editor = preferenceManager.edit()
            editor.putInt("keyboardHeight", field)
            editor.commit()
        }

    var fileExplorerMode: Int = 0
        get() {
            if (field == 0)
                field = preferenceManager.getInt("fileExplorerMode", 0)
            return field
        }
        set(value) {
            field = value
            val editor = preferenceManager.edit()
            editor.putInt("fileExplorerMode", field)
            editor.commit()
        }

    /**
     * Setting null stores null, which SharedPreferences treats as removing the key, so the next
     * get rereads storage and finds nothing.
     */
    var backgroundData: String? = null
        get() {
            if (field == null)
                field = preferenceManager.getString("backgroundData", null)
            return field
        }
        set(value) {
            field = value
            val editor = preferenceManager.edit()
            editor.putString("backgroundData", field)
            editor.commit()
        }

    /**
     * Built once from the password present at first use and kept afterwards; if no password is
     * stored and none was built yet, the !! throws NullPointerException.
     */
    val cryptHelper: CryptHelper
        get() {
            val password = preferences.connectionPassword
            if (cryptHelperField == null && password != null)
                cryptHelperField = CryptHelper(context, password)
            return cryptHelperField!!
        }

    /**
     * Only the APP_VTALK build creates the CryptHelper here; other builds wait for the cryptHelper
     * getter.
     */
    init {
        readPrefs()

        val password = preferences.connectionPassword
        if (Utils.getBuildType() == Constants.APP_VTALK && password != null)
            cryptHelperField = CryptHelper(context, password)
    }

    private fun readPrefs() {
        // Assigning through the setters commits both values straight back to preferences.
        theme = preferenceManager.getInt("theme", 0)
        lastScanBook = preferenceManager.getLong("lastScanBook", 0)
    }

    val countryItems: ArrayList<CountryItem>
        get() {
            if (countryItemsField == null)
                countryItemsField = Utils.getCountries(context)
            return countryItemsField!!
        }

    val emojis: HashMap<String, Int>
        get() {
            if (emojiMap == null) {
                emojiMap = HashMap()
            }
            return emojiMap!!
        }

    /**
     * Counts uses per emoji: the first call for a string stores 1, and a second call for the same
     * string stores 2.
     */
    fun addEmoji(emoji: String) {
        val count = emojis[emoji] ?: 0
        emojis[emoji] = count + 1
    }

    fun freeEmojis() {
        // After this, the next access to emojis starts again from an empty map.
        if (emojiMap != null) {
            emojiMap!!.clear()
            emojiMap = null
        }
    }

    companion object {

        private var instance: CurrentState? = null

        fun getInstance(context: Context): CurrentState {
            if (instance == null) {
                // Uses the application context so the singleton does not hold on to the caller's
                // context.
                instance = CurrentState(context.applicationContext)
            }

            return instance as CurrentState
        }
    }
}
