/*
 * Wraps the app's default SharedPreferences in one process-wide object, reached through
 * getInstance or Context.getPreferences. Some properties cache the stored value in a backing field
 * after the first read, and treat null, an empty string or zero as not yet loaded. Others read
 * storage on every access and use their field only as a setter target. Every setter writes the
 * field and then commits synchronously, so the value is on disk when it returns. The commit
 * extension at the end applies several typed key-value pairs in one edit.
 */
package kz.prilano.VTalk.api

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import kz.prilano.VTalk.MergedTabsToggle
import kz.prilano.VTalk.R
import kz.prilano.call.utils.logd
import okhttp3.Credentials

/**
 * The constructor is private; getInstance passes it the application context, which init stores and
 * uses to open the default preferences.
 */
class Preferences private constructor(context: Context) {
    val context: Context
    private val preferenceManager: SharedPreferences
    var telNumber: String? = null
        get() {
            // A null field means not yet loaded, so while nothing is stored, each read goes back
            // to storage; once a number is set or read, it is served from memory.
            if (field == null) field = preferenceManager.getString("telNumber", null)
            return field
        }
        set(telNumber) {
            field = telNumber
            val editor = preferenceManager.edit()
            editor.putString("telNumber", field)
            editor.commit()
        }
    val isShowAddUserHelp: Boolean
        get() = preferenceManager.getBoolean("showAddUserHelp", true)

    fun setShowAddUserHelpFalse() {
        preferenceManager.edit().putBoolean("showAddUserHelp", false).commit()
    }

    var status = ""
        get() {
            // An empty status counts as unloaded, so setting it to an empty string makes later
            // reads consult storage again.
            if (field.length == 0) field =
                preferenceManager.getString("status", "")
            return field
        }
        set(status) {
            field = status
            preferenceManager.edit().putString("status", status).commit()
        }
    var connectionLogin: String? = null
        get() {
            if (field == null) field =
                preferenceManager.getString("connectionLogin", null)
            return field
        }
        set(login) {
            field = login
            preferenceManager.edit().putString("connectionLogin", login).commit()
        }
    var connectionPassword: String? = null
        get() {
            if (field == null) field =
                preferenceManager.getString("connectionPassword", null)
            return field
        }
        set(pass) {
            field = pass
            preferenceManager.edit().putString("connectionPassword", pass).commit()
        }

    /**
     * Each assignment goes through its property setter, so the login and the password are
     * committed as two separate writes.
     */
    fun setConnectionCredentials(login: String, pass: String) {
        connectionLogin = login
        connectionPassword = pass
    }
    /**
     * Once true in memory, the value stays cached; while it is false, every read checks storage,
     * so a stored true is still seen.
     */
    var registered = false
        get() = if (field) field else preferenceManager.getBoolean("registered", false)
        set(registered) {
            field = registered
            val editor = preferenceManager.edit()
            editor.putBoolean("registered", registered)
            editor.commit()
        }
    var lang = ""
        get() {
            if (field.length == 0) field =
                preferenceManager.getString("lang", "ru")
            return field
        }
        set(lang) {
            field = lang
            preferenceManager.edit().putString("lang", this.lang).commit()
        }
    /**
     * Like several properties below, this reads storage on every get; the backing field is only
     * written by the setter and is never returned.
     */
    var isSendOnEnter = false
        get() = preferenceManager.getBoolean("sendOnEnter", false)
        set(sendOnEnter) {
            field = sendOnEnter
            preferenceManager.edit().putBoolean("sendOnEnter", sendOnEnter).commit()
        }
    var isDynamicLight = false
        get() = preferenceManager.getBoolean("dynamicLight", false)
        set(dynamicLight) {
            field = dynamicLight
            preferenceManager.edit().putBoolean("dynamicLight", dynamicLight).commit()
        }
    /**
     * The value is stored as a string of minutes and returned in seconds: the default "10" gives
     * 600. Integer.decode also accepts hex or octal prefixes and throws NumberFormatException on
     * text that isn't a number.
     */
    val serviceTime: Int
        get() {
            val serviceTime = preferenceManager.getString("serviceTime", "10")
            return Integer.decode(serviceTime)!! * 60
        }
    var isNotifSound = true
        get() = preferenceManager.getBoolean("notifSound", true)
        set(notifSound) {
            field = notifSound
            preferenceManager.edit().putBoolean("notifSound", notifSound)
                .commit()
        }
    val isNotifCustomSound: Boolean
        get() = preferenceManager.getBoolean("notifCustomSound", true)
    var isNotifVibrate = true
        get() = preferenceManager.getBoolean("notifVibrate", true)
        set(notifVibrate) {
            field = notifVibrate
            preferenceManager.edit().putBoolean("notifVibrate", notifVibrate)
                .commit()
        }
    var isNotifLight = true
        get() = preferenceManager.getBoolean("notifLight", true)
        set(notifLight) {
            field = notifLight
            preferenceManager.edit().putBoolean("notifLight", notifLight).commit()
        }
    val isReceiveAds: Boolean
        get() = preferenceManager.getBoolean("receiveAds", true)
    /**
     * The value is cached after the first read, with 30 as the default; because zero means
     * unloaded, a stored "0" is reread on every access. Nothing outside this class can assign it.
     */
    var chatLockTimeout = 0
        get() {
            if (field == 0) {
                field = preferenceManager.getString(
                    "chatLockTimeout", Integer.toString(
                        30
                    )
                )!!.toInt()
            }
            return field
        }
        private set

    var mergedTabs = MergedTabsToggle.unset
        get() {
            // The value is stored as the enum ordinal and mapped back through values(), with the
            // default taken from an integer resource. A stored ordinal outside the enum's range
            // throws ArrayIndexOutOfBoundsException.
            if (field == MergedTabsToggle.unset) {
                field = MergedTabsToggle.values()[preferenceManager.getInt(
                    "mergedTabs",
                    context.resources.getInteger(R.integer.defaultMergeTabsValue)
                )]
            }
            return field
        }
        set(state) {
            field = state
            preferenceManager.edit().putInt("mergedTabs", state.ordinal).commit()
        }
    var isMigrated = true
        get() = preferenceManager.getBoolean("isMigrated", false)
        set(isMigrated) {
            field = isMigrated
            preferenceManager.edit().putBoolean("isMigrated", isMigrated).commit()
        }
    var highVideoQuality = 0
        get() = preferenceManager.getInt("highVideoQuality", 0)
        set(b) {
            field = b
            preferenceManager.edit().putInt("highVideoQuality", b).commit()
        }
    var compress_files = true
        get() = preferenceManager.getBoolean("compress_files", true)
        set(b) {
            field = b
            preferenceManager.edit().putBoolean("compress_files", b).commit()
        }
    var compress_files_ask = true
        get() = preferenceManager.getBoolean("compress_files_ask", true)
        set(b) {
            field = b
            preferenceManager.edit().putBoolean("compress_files_ask", b).commit()
        }
    var autoloadFlag = 0
        get() = preferenceManager.getInt(
            "autoload",
            121
        )
        set(b) {
            field = b
            preferenceManager.edit().putInt("autoload", b).commit()
        }
    var mobAutoloadLimit = 3
        get() = preferenceManager.getInt("mob_limit", 3)
        set(b) {
            field = b
            preferenceManager.edit().putInt("mob_limit", b).commit()
        }
    var wifiAutoloadLimit = 10
        get() = preferenceManager.getInt("wifi_limit", 10)
        set(b) {
            field = b
            preferenceManager.edit().putInt("wifi_limit", b).commit()
        }
    var basicAuth: String? = null
        get() {
            if (field == null) field = preferenceManager.getString("basicAuth", null)
            // With no stored header, one is built from the saved login and password. It is built
            // again on each read and not written to storage.
            if (field == null) {
                logd(this, "login $connectionLogin")
                return Credentials.basic(connectionLogin, connectionPassword)
            }
            return field
        }
        set(param) {
            field = param
            // A null header removes the key through the commit extension, so the next read builds
            // one from the saved credentials again.
            preferenceManager.commit("basicAuth" to param)
        }

    companion object {
        private var inst: Preferences? = null
        /**
         * The first call creates the single instance; later calls return it, whatever context they
         * pass.
         */
        fun getInstance(context: Context): Preferences {
            if (inst == null) inst = Preferences(context.applicationContext)
            return inst!!
        }
    }

    init {
        this.context = context
        preferenceManager = PreferenceManager.getDefaultSharedPreferences(context)
    }
}

/**
 * Shorthand for the shared instance from any Context.
 */
fun Context.getPreferences() = Preferences.getInstance(this)

/**
 * Applies every pair in one editor and one synchronous commit. A null value removes the key, and
 * each of the five listed types is written with its matching put method. A value of any other type
 * is skipped without error.
 */
fun SharedPreferences.commit(vararg args: Pair<String, Any?>) {
    val edit = this.edit()
    args.forEach {
        val value = it.second
        when (value) {
            null -> edit.remove(it.first)
            is Boolean -> edit.putBoolean(it.first, value)
            is Float -> edit.putFloat(it.first, value)
            is Int -> edit.putInt(it.first, value)
            is Long -> edit.putLong(it.first, value)
            is String -> edit.putString(it.first, value)
        }
    }
    edit.commit()
}
