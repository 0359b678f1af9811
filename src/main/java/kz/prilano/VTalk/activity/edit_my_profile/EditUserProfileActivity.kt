/*
 * Lets the connected user edit their own display name and avatar. onCreate fills the form from the
 * cached contact entry, registers a receiver for the user-data broadcast and, unless the saved
 * state says data was already loaded, asks XMPPService for it and shows a spinner. When the
 * broadcast arrives, the receiver copies name, image and phone number from share.simpleVCard into
 * the form. Typing in the name field redraws the avatar through refreshAva. Saving puts a
 * SimpleVCard into share.simpleVCard, calls XMPPService.setUserData and closes the screen; loaded,
 * phoneNumber and oldName survive recreation through the instance-state bundle.
 */
package kz.prilano.VTalk.activity.edit_my_profile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Selection
import android.text.Spannable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar

import kotlinx.android.synthetic.main.user_profile.*

import kz.prilano.VTalk.R
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.core.CustomTypeface
import kz.prilano.VTalk.core.Log
import kz.prilano.VTalk.core.SimpleVCard
import kz.prilano.VTalk.core.UserProfileActivity
import kz.prilano.VTalk.repo.contactManager
import kz.prilano.VTalk.service.XMPPService
import kz.prilano.VTalk.utils.Utils
import kz.prilano.VTalk.utils.registerCustomReceiver
import kz.prilano.VTalk.utils.unregisterCustomReceiver

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textChangedListener
import org.jetbrains.anko.toast

class EditUserProfileActivity : UserProfileActivity() {

    /**
     * Contact entry of the connected user; its avatarType is rewritten by refreshAva whenever
     * image bytes are present.
     */
    private lateinit var contactItem: ContactItem

    /**
     * Name shown when the screen opened; onBackPressed compares the field against it to decide
     * whether to ask about saving.
     */
    private var oldName = ""
    private var loaded = false // загружены ли данные
    /**
     * Shown as the toolbar title and passed unchanged into the saved vCard.
     */
    private var phoneNumber: String? = null
    /**
     * Kept so onDestroy can unregister the same instance.
     */
    private var broadcastReceiver : BroadcastReceiver ? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_profile)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        avatar.onClick {
            Utils.sendAnalytics(TAG, "Изменение инфо", "Клик по картинке", "Профиль")
            showChooseDialog()
            // Set on every click, even if no picture is then chosen, so leaving afterwards always
            // prompts.
            imageChanged = true
        }
        loadPhoto.onClick {
            Utils.sendAnalytics(TAG, "Изменение инфо", "Клик по надписи", "Профиль")
            showChooseDialog()
            imageChanged = true
        }
        letter.typeface = CustomTypeface.getInstance(this).thinTypeface
        userName.textChangedListener {
            onTextChanged { s, start, before, count -> refreshAva(s.toString()) }
        }
        // Throws if the contact manager has no entry for the connected user.
        contactItem = contactManager.getContactItem(contactManager.connectionUserId)!!

        refreshAva()

        // A server name equal to the phone number is not copied into the field; server image bytes
        // replace the local ones only when present.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                loaded = true
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                val simpleVCard = share.simpleVCard
                if (simpleVCard != null) {
                    if (simpleVCard.name != null && simpleVCard.name != simpleVCard.phoneNumber) {
                        userName.setText(simpleVCard.name)
                    }
                    if (simpleVCard.bitmap != null) {
                        imageBytes = simpleVCard.bitmap
                    }
                    phoneNumber = simpleVCard.phoneNumber
                    refreshAva(userName.text.toString())
                }
                // в любом случае перемещаем курсор в поле ввода имени
                Selection.setSelection(userName.text as Spannable, userName.text.length)
            }
        }
        // Registered before getUserData below, so a reply to that request reaches this receiver.
        registerCustomReceiver(this, broadcastReceiver!!, "kz.prilano.VTalk.onReceiveUserData")

        // With no bundle (first start) this is false, so data is requested and the spinner shown;
        // after a recreation following a finished load no new request is made.
        loaded = savedInstanceState != null && savedInstanceState.getBoolean("loaded")
        if (!loaded) {
            XMPPService.getUserData(this)
            findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        }

        // True only when the bundle was written by onSaveInstanceState, so the cached contact data
        // does not overwrite the form after recreation.
        val restart = savedInstanceState != null && savedInstanceState.getBoolean("restart")
        if (!restart) { // это определение произошло не по изменению конф
            // Only avatar type 3 loads the stored bitmap into imageBytes; other types leave it
            // null.
            if (contactItem.avatarType == 3) {
                imageBytes = Utils.bitmapToBytes(contactManager.getUserBitmap(contactItem.user), false)
            }
            userName.setText(if(contactItem.name == null) "" else contactItem.name)
            oldName = if(contactItem.name == null) "" else contactItem.name!!
            phoneNumber = contactItem.phoneNumber
            refreshAva(contactItem.name ?: "")
        } else if (savedInstanceState != null) {
            // The phone number and the original name are read back from the bundle.
            phoneNumber = savedInstanceState.getString("phoneNumber")
            oldName = savedInstanceState.getString("oldName") ?: ""
        }
        // в любом случае перемещаем курсор в поле ввода имени
        Selection.setSelection(userName.text as Spannable, userName.text.length)
    }

    companion object {
        /**
         * Starts this screen from any context.
         */
        fun launch(context: Context) = with(context) {
            startActivity<EditUserProfileActivity>()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("loaded", loaded)
        // Always true, which is what makes onCreate skip re-reading the contact after recreation.
        outState.putBoolean("restart", true)
        outState.putString("phoneNumber", phoneNumber)
        outState.putString("oldName", oldName)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.simple_ok, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.ok -> {
                Utils.sendAnalytics(TAG, "Изменение инфо", "Отправить", "Меню.Профиль")
                saveChanges()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Present image bytes force type 3, which falls to setAvatarView; for example type 2 with no
     * bytes hides the letter and shows ava1, while type 3 draws from name and bytes.
     */
    override fun refreshAva(name: String) {
        if (imageBytes != null) {
            contactItem.avatarType = 3
        }

        when (contactItem.avatarType) {
            2 -> {
                letter.visibility = View.GONE
                avatar.setImageResource(R.drawable.ava1)
            }
            4 -> {
                letter.visibility = View.GONE
                avatar.setImageResource(R.drawable.ava2)
            }
            else -> setAvatarView(letter, avatar, name, imageBytes)
        }

        // Any value other than the empty string, including null, is set as the toolbar title.
        if (phoneNumber != "") {
            supportActionBar!!.title = phoneNumber
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is always assigned in onCreate before this runs.
        unregisterCustomReceiver(this,broadcastReceiver!!)
    }

    override fun onBackPressed() {
        // Compares the untrimmed text, so added spaces also count as a change; the first dialog
        // button saves, the second leaves without saving.
        if (userName.text.toString() == oldName && !imageChanged) {
            super.onBackPressed()
        } else {
            Utils.showMessageDialog(resources.getString(R.string.ask_if_save), this, DialogInterface.OnClickListener { dialogInterface, i ->
                run {
                    Utils.sendAnalytics(TAG, "Изменение инфо", "Выйти и сохранить", "Меню.Профиль")
                    saveChanges()
                }
            }, DialogInterface.OnClickListener { dialogInterface, i ->
                run {
                    Utils.sendAnalytics(TAG, "Изменение инфо", "Не сохранять", "Меню.Профиль")
                    super.onBackPressed()
                }
            })
        }
    }

    /**
     * Сохраняет изменения профиля пользователя
     */
    private fun saveChanges() {
        Log.w(TAG, "saveChanges")
        // Drops leading and trailing characters up to the space code; a name of only spaces
        // becomes empty and shows the toast.
        val name = userName.text.toString().trim { it <= ' ' }
        if (name.isNotEmpty()) {
            // The full-size photo is read from fullAvaPath only if it was not already set.
            if (fullAvaPhoto == null) {
                fullAvaPhoto = Utils.getBitmap(fullAvaPath)
                if (fullAvaPhoto != null) Log.w(TAG, "fullAvaPhoto size: ${fullAvaPhoto!!.height} ")
            }
            if (imageBytes != null) Log.w(TAG, "imageBytes size: ${imageBytes!!.size} ")
            // Avatar type is 3 when image bytes exist, otherwise the contact's current type; the
            // vCard is stored in share before setUserData is called.
            share.simpleVCard = SimpleVCard(name, imageBytes, phoneNumber,
                    Utils.bitmapToBytes(fullAvaPhoto, true),
                    if (imageBytes == null) contactItem.avatarType else 3)
            XMPPService.setUserData(this)
            // Leaves the screen right away without waiting for the server's answer.
            super.onBackPressed()
        } else {
            toast(R.string.fill_name_email)
        }
    }
}
