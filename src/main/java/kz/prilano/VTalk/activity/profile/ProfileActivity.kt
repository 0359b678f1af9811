/*
 * Builds the screen showing the signed-in user's contact card and a list of app settings, each row
 * bound to a value in preferences or shared state. onCreate loads the user's contact and sets up
 * the toolbar. onResume re-reads every stored value and reattaches all click and switch listeners,
 * so changes made in the child activities it launches show on return. For toggle rows, tapping the
 * row flips its switch, and only the switch listener writes the preference and sends analytics.
 * While resumed the activity listens on the default EventBus, and a UserRefreshedEvent for the
 * same user refreshes name, avatar and status.
 */
package kz.prilano.VTalk.activity.profile

import android.Manifest
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v7.widget.Toolbar
import android.view.View

import de.greenrobot.event.EventBus

import kotlinx.android.synthetic.main.activity_profile.*

import kz.prilano.VTalk.MergedTabsToggle
import kz.prilano.VTalk.R
import kz.prilano.VTalk.activity.edit_my_profile.EditUserProfileActivity
import kz.prilano.VTalk.activity.select_background.SelectBackgroundActivity
import kz.prilano.VTalk.activity.status.StatusActivity
import kz.prilano.VTalk.activity.view_ava.ViewAvaActivity
import kz.prilano.VTalk.base.BaseActivity
import kz.prilano.VTalk.base.permissions.PermHelper
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.core.Events.UserRefreshedEvent
import kz.prilano.VTalk.core.Log
import kz.prilano.VTalk.dialog.ChooseAutoloadActivity
import kz.prilano.VTalk.dialog.ChooseLangActivity
import kz.prilano.VTalk.dialog.ThemeActivity
import kz.prilano.VTalk.repo.contactManager
import kz.prilano.VTalk.repo.refreshContactsBroadcast
import kz.prilano.VTalk.utils.Utils

import org.jetbrains.anko.onCheckedChange
import org.jetbrains.anko.onClick
import org.jetbrains.anko.onLongClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class ProfileActivity : BaseActivity() {
    /**
     * Contact for contactManager.connectionUserId, loaded in onCreate and replaced in
     * onEventMainThread; the avatar click reads it to choose between viewing and editing.
     */
    private var userContactItem: ContactItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // Requires contactManager to hold an item for the connection user: a null result makes the
        // !! on the following line throw, and the activity fails to start.
        userContactItem = contactManager.getContactItem(contactManager.connectionUserId)
        findViewById<Toolbar>(R.id.toolbar).title = userContactItem!!.name
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onResume() {
        Log.i(ProfileActivity::class.java.simpleName, "onResume")
        super.onResume()
        // Paired with the unregister in onPause, so events arrive only while the activity is in
        // the foreground.
        EventBus.getDefault().register(this)
        // Reads the contact again from contactManager instead of using userContactItem, so the
        // avatar reflects the manager's current item.
        Utils.loadAvatar(letter, get_avatar,
                contactManager.getContactItem(contactManager.connectionUserId),
                contactManager.getmMemoryCache())

        // Listeners are set on every resume; each assignment replaces the previous listener rather
        // than adding another.
        get_avatar.onClick {
            // тип аватара 3 — аватар установлен
            if (userContactItem != null && userContactItem!!.avatarType == 3) {
                Utils.sendAnalytics(TAG, "Настройки", "Просмотр аватара", "AvatarClick_FullImage")
                // The viewer opens only from resultSuccess, after the storage permission is
                // granted; otherwise nothing is launched.
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, object : PermHelper(18) {
                    override fun resultSuccess() {
                        startActivity<ViewAvaActivity>("user" to userContactItem!!.user)
                    }
                })
            } else {
                Utils.sendAnalytics(TAG, "Настройки", "Попытка посмотреть пустой аватар", "AvatarClick_Fail_Not_set")
                EditUserProfileActivity.launch(this@ProfileActivity)
            }
        }

        // An empty saved status leaves whatever text the view already shows.
        if (preferences.status.isNotEmpty())
            status.setText(preferences.status)

        status.onClick {
            Utils.sendAnalytics(TAG, "Настройки", "Редактирование статуса", "status.onClick")
            startActivity<StatusActivity>()
        }

        fab.onClick {
            Utils.sendAnalytics(TAG, "Настройки", "Редактирование профиля", "FabClick")
            EditUserProfileActivity.launch(this@ProfileActivity)
        }

        language_lay.onClick { startActivity<ChooseLangActivity>() }

        // Unrecognised or missing language codes fall back to the Russian label, so a stored "de"
        // shows R.string.rus just like "ru".
        when (preferences.lang) {
            "kk" -> current_lang.setText(R.string.kaz)
            "ru" -> current_lang.setText(R.string.rus)
            "uk" -> current_lang.setText(R.string.ukr)
            "en" -> current_lang.setText(R.string.eng)
            else -> current_lang.setText(R.string.rus)
        }

        theme_lay.onClick { startActivity<ThemeActivity>() }

        // Any theme value other than 0 or 1 leaves the label's text as it is.
        when (currentState.theme) {
            0 -> current_theme.setText(R.string.theme_main)
            1 -> current_theme.setText(R.string.theme_blue)
            else -> {
            }
        }

        // скрыть переключатель слияния вкладок, если он отключён в ресурсах
        if (!resources.getBoolean(R.bool.showMergeTabsToggle)) {
            // Only the row is hidden; the switch below is still set from and wired to
            // preferences.mergedTabs.
            unite_tabs_lay.visibility = View.GONE;
        }

        // On the first resume this is set before any listener exists, so showing the stored value
        // does not write preferences or set reloadTabs.
        unite_tabs_switch.isChecked = preferences.mergedTabs == MergedTabsToggle.on
        // Tapping the row toggles the switch, which fires its onCheckedChange listener; sound,
        // vibration, indicator, enter, dynamic light, video quality and compression rows follow
        // the same pattern.
        unite_tabs_lay.onClick {
            unite_tabs_switch.toggle()
        }
        unite_tabs_switch.onCheckedChange { _, b ->
            preferences.mergedTabs = if (b) MergedTabsToggle.on else MergedTabsToggle.off
            // Set on every change, in either direction, flagging the tabs for reload in shared
            // state.
            share.reloadTabs = true
        }

        // Read once per resume and captured by both click lambdas; the two rows differ only by the
        // "type" extra and by the boolean passed to getAutoloadString, true for mobile and false
        // for wifi.
        val autoloadPrefs = preferences.autoloadFlag

        mobile_autoload_lay.onClick {
            startActivity<ChooseAutoloadActivity>("type" to "mobile",
                    "autoloadPrefs" to autoloadPrefs)
        }
        mobile_autoload_substring.setText(Utils.getAutoloadString(this, autoloadPrefs, true))

        wifi_autoload_lay.onClick {
            startActivity<ChooseAutoloadActivity>("type" to "wifi",
                    "autoloadPrefs" to autoloadPrefs)
        }
        wifi_autoload_substring.setText(Utils.getAutoloadString(this, autoloadPrefs, false))

        sound_lay.onClick { sound_switch.toggle() }
        sound_switch.isChecked = preferences.isNotifSound
        sound_switch.onCheckedChange { _, b ->
            if (b)
                Utils.sendAnalytics(TAG, "Настройки", "Звук включен", "Sound_On")
            else
                Utils.sendAnalytics(TAG, "Настройки", "Звук выключен", "Sound_Off")
            preferences.isNotifSound = b
        }

        vibration_lay.onClick { vibration_switch.toggle() }
        vibration_switch.isChecked = preferences.isNotifVibrate
        vibration_switch.onCheckedChange { _, b ->
            if (b)
                Utils.sendAnalytics(TAG, "Настройки", "Вибрация включена", "Vibration_On")
            else
                Utils.sendAnalytics(TAG, "Настройки", "Вибрация выключена", "Vibration_Off")
            preferences.isNotifVibrate = b
        }

        indicator_lay.onClick { indicator_switch.toggle() }
        indicator_switch.isChecked = preferences.isNotifLight
        indicator_switch.onCheckedChange { _, b ->
            if (b)
                Utils.sendAnalytics(TAG, "Настройки", "Индикатор включен", "Indicator_On")
            else
                Utils.sendAnalytics(TAG, "Настройки", "Индикатор выключен", "Indicator_Off")
            preferences.isNotifLight = b
        }

        background_lay.onClick {
            Utils.sendAnalytics(TAG, "Настройки", "Выбор фона", "Background.settings")
            startActivity<SelectBackgroundActivity>()
        }

        enter_lay.onClick { enter_switch.toggle() }
        enter_switch.isChecked = preferences.isSendOnEnter
        enter_switch.onCheckedChange { _, b ->
            if (b)
                Utils.sendAnalytics(TAG, "Настройки", "Отправка включена", "SendOnEnter_On")
            else
                Utils.sendAnalytics(TAG, "Настройки", "Отправка выключена", "SendOnEnter_Off")
            preferences.isSendOnEnter = b
        }

        dynamic_light_lay.onClick { dynamic_light_switch.toggle() }
        dynamic_light_switch.isChecked = preferences.isDynamicLight
        dynamic_light_switch.onCheckedChange { _, b ->
            if (b)
                Utils.sendAnalytics(TAG, "Настройки", "Дин. подсветка включена", "DynamicLight_On")
            else
                Utils.sendAnalytics(TAG, "Настройки", "Дин. подсветка выключена", "DynamicLight_Off")
            preferences.isDynamicLight = b
        }

        clear_all_chats_lay.onClick {
            // The listener body runs only when the dialog invokes it: stored messages are cleared
            // and open conversations closed before the contacts refresh is broadcast, so receivers
            // see the emptied state.
            Utils.showMessageDialog(getString(R.string.clear_all_confirm), this@ProfileActivity, DialogInterface.OnClickListener { dialog, which ->
                Utils.sendAnalytics(TAG, "Настройки", "Пользователь очистил все диалоги", "ClearAllChats")
                currentState.dataHelper.clearMessages(null)
                contactManager.closeAllConversations()
                toast(R.string.history_success_delete)
                refreshContactsBroadcast(this@ProfileActivity)
            })
        }

        high_video_quality.onClick { high_video_quality_switch.toggle() }
        // Stored as an Int: 1 shows checked, and 0 or any other value shows unchecked; the
        // listener writes back only 1 or 0.
        high_video_quality_switch.isChecked = preferences.highVideoQuality == 1
        high_video_quality_switch.onCheckedChange { _, b ->
            if (b)
                Utils.sendAnalytics(TAG, "Настройки", "Видео в высоком качестве", "high_video_quality_switch")
            else
                Utils.sendAnalytics(TAG, "Настройки", "Видео в низком качестве", "high_video_quality_switch")
            preferences.highVideoQuality = (if (b) 1 else 0)
        }

        compress_files.onClick { compress_files_switch.toggle() }
        // Returning true consumes the long press, so the click listener does not also toggle the
        // switch; the two dialog listeners set compress_files_ask to true or false.
        compress_files.onLongClick {
            Utils.showMessageDialog(getString(R.string.compress_ask_confirm), this@ProfileActivity, DialogInterface.OnClickListener { dialog, which ->
                Utils.sendAnalytics(TAG, "Настройки", "Спрашивать о сжатии", "Меню.Группа")
                preferences.compress_files_ask = true
            }, DialogInterface.OnClickListener { dialog, which ->
                Utils.sendAnalytics(TAG, "Настройки", "Не спрашивать о сжатии", "Меню.Группа")
                preferences.compress_files_ask = false
            })
            true
        }
        // compress_files is the compression setting itself; compress_files_ask changes only
        // through the long-press dialog.
        compress_files_switch.isChecked = preferences.compress_files
        compress_files_switch.onCheckedChange { _, b ->
            if (b)
                Utils.sendAnalytics(TAG, "Настройки", "Сжимать файлы", "compress_files_switch")
            else
                Utils.sendAnalytics(TAG, "Настройки", "Не сжимать файлы", "compress_files_switch")
            preferences.compress_files = b
        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Called by EventBus on the main thread for each UserRefreshedEvent posted while registered.
     */
    fun onEventMainThread(event: UserRefreshedEvent) {
        Log.i(ProfileActivity::class.java.simpleName, "UserRefreshedEvent")
        // Events for other users are ignored; once userContactItem becomes null, every later event
        // is ignored too until the activity is recreated.
        if (userContactItem != null && event.user == userContactItem!!.user) {
            userContactItem = contactManager.getContactItem(event.user)
            if (userContactItem == null)
                Log.e(ProfileActivity::class.java.simpleName, "contactItem null")
            else {
                (findViewById(R.id.collapsing_toolbar) as CollapsingToolbarLayout).setTitle(userContactItem!!.name)
                Utils.loadAvatar(letter, get_avatar,
                        contactManager.getContactItem(contactManager.connectionUserId),
                        contactManager.getmMemoryCache())
                // Same rule as in onResume: an empty status leaves the current text.
                if (preferences.status.length > 0)
                    status.setText(preferences.status)
            }
        }
    }
}
