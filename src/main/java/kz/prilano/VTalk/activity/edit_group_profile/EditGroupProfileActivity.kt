/*
 * Provides one screen for creating (mode 2) or modifying (mode 3) a group or broadcast list's name
 * and avatar. The companion launchers pass the mode, the group login and the broadcast flag as
 * extras, and onCreate reads them. onCreate also registers a receiver for
 * "kz.prilano.VTalk.onReceiveGroup". saveChanges stores a SimpleVCard in share, asks XMPPService
 * to create or modify the group and shows a progress dialog. The receiver then closes that dialog
 * and applies the result, so the activity stays open until the reply arrives.
 */
package kz.prilano.VTalk.activity.edit_group_profile

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.Selection
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import kz.prilano.VTalk.R
import kz.prilano.VTalk.activity.group_contacts.GroupContactActivity
import kz.prilano.VTalk.core.CustomTypeface
import kz.prilano.VTalk.core.CustomView.CircleImageView
import kz.prilano.VTalk.core.Log
import kz.prilano.VTalk.core.SimpleVCard
import kz.prilano.VTalk.core.UserProfileActivity
import kz.prilano.VTalk.repo.getContactManager
import kz.prilano.VTalk.service.XMPPService
import kz.prilano.VTalk.utils.registerCustomReceiver
import kz.prilano.VTalk.utils.unregisterCustomReceiver
import kz.prilano.VTalk.utils.Utils

import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textChangedListener
import org.jetbrains.anko.toast

class EditGroupProfileActivity : UserProfileActivity() {

    /**
     * Null until the first save; dismissed by the receiver or by onDestroy.
     */
    private var progressDialog: ProgressDialog? = null

    private var broadcastReceiver: BroadcastReceiver? = null
    // 2 = create a new group, 3 = modify an existing one
    private var userDataMode = 2
    /**
     * Set only through launchModify's "user" extra; mode 3 dereferences it with !!, so modify mode
     * depends on it being present.
     */
    private var groupUser: String? = null
    private var isBroadcast: Boolean = false
    /**
     * Name at load time, which onBackPressed compares against to detect unsaved edits; it survives
     * recreation through onSaveInstanceState.
     */
    private var oldName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.user_profile)

        val mToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(mToolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val ivAvatar = findViewById<CircleImageView>(R.id.avatar)
        // imageChanged is set as soon as the chooser opens, even if no picture is picked, so a
        // later back press will offer to save.
        ivAvatar.onClick {
            Utils.sendAnalytics(TAG, "Изменение инфо", "Клик по картинке", "группа")
            showChooseDialog()
            imageChanged = true}

        val letterTV = findViewById<TextView>(R.id.letter)
        letterTV.typeface = CustomTypeface.getInstance(this).thinTypeface
        val loadPhoto = findViewById<TextView>(R.id.loadPhoto)
        loadPhoto.onClick { Utils.sendAnalytics(TAG, "Изменение инфо", "Клик по надписи", "группа")
            showChooseDialog()
            imageChanged = true}

        // Redraws the avatar on every keystroke, so a letter placeholder follows the typed name.
        findViewById<EditText>(R.id.userName).textChangedListener {  onTextChanged { charSequence, _, _, _ ->
            refreshAva(charSequence.toString()) }
        }

        // If the extra is missing, the mode stays 2 (create).
        userDataMode = intent.getIntExtra("userDataMode", userDataMode)
        groupUser = intent.getStringExtra("user")
        isBroadcast = intent.getBooleanExtra("isBroadcast", false)

        if (isBroadcast){
            findViewById<EditText>(R.id.userName).hint = getString(R.string.broadcast_caption)
            supportActionBar!!.setTitle(R.string.broadcast)
        } else {
            findViewById<EditText>(R.id.userName).hint = getString(R.string.group_caption)
            supportActionBar!!.setTitle(R.string.group)
        }

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (progressDialog != null)
                    progressDialog!!.dismiss()
                if (userDataMode == 2) {

                    // In create mode the reply carries the new group's login under "user"; a null
                    // or empty value is only logged, leaving the screen open with the dialog
                    // dismissed.
                    val newGroupXmppLogin = intent.getStringExtra("user")
                    if (newGroupXmppLogin == null) {
                        Log.w(TAG, "newGroupXmppLogin == null")
                    } else if (newGroupXmppLogin.isEmpty()) {
                        Log.w(TAG, "newGroupXmppLogin.length == 0")
                    } else {
                        // share.simpleVCard was filled by saveChanges before the request was sent;
                        // the !! relies on that order.
                        val simpleVCard = share.simpleVCard!!
                        if (isBroadcast){
                            getContactManager(this@EditGroupProfileActivity).addBroadcastContact(newGroupXmppLogin, simpleVCard.name, simpleVCard.bitmap, simpleVCard.avatarType)
                        } else
                            getContactManager(this@EditGroupProfileActivity).addGroupContact(newGroupXmppLogin, simpleVCard.name, simpleVCard.bitmap, true, simpleVCard.avatarType)

                        GroupContactActivity.launchActivity(this@EditGroupProfileActivity, newGroupXmppLogin)
                        // Finishing after launching the chat keeps this screen from reappearing on
                        // back from the chat.
                        finish()
                    }
                } else if (userDataMode == 3) {
                    // A missing "succ" counts as failure: the user gets a toast and the screen
                    // stays open for another try.
                    val succ = intent.getBooleanExtra("succ", false)
                    if (succ) {
                        val simpleVCard = share.simpleVCard
                        getContactManager(this@EditGroupProfileActivity).setUserSimpleVCard(groupUser!!, simpleVCard)
                        finish()
                    } else {
                        toast(getString(R.string.error_with_text) + " 2")
                    }
                }
                // Puts the cursor back at the end of the name after any reply.
                Selection.setSelection((findViewById<EditText>(R.id.userName)).text, findViewById<EditText>(R.id.userName).text.length)
            }
        }
        registerCustomReceiver(this, broadcastReceiver!!, "kz.prilano.VTalk.onReceiveGroup")
        // The "restart" flag exists only after onSaveInstanceState, so recreation skips reloading
        // from the contact manager and does not replace the user's edits.
        val restart = savedInstanceState != null && savedInstanceState.getBoolean("restart")
        if (!restart && userDataMode == 3) {
            val contactItem = getContactManager(this).getContactItem(groupUser!!)!!
            // Avatar type 3 marks a picture avatar (saveChanges writes 3 when imageBytes exist,
            // otherwise 5); only then are the stored bitmap bytes copied into imageBytes.
            if (contactItem.avatarType == 3) {
                this@EditGroupProfileActivity.imageBytes = Utils.bitmapToBytes(getContactManager(this@EditGroupProfileActivity).getUserBitmap(contactItem.user), false)
            }
            oldName = contactItem.name ?: ""
            findViewById<EditText>(R.id.userName).setText(oldName)
            refreshAva(findViewById<EditText>(R.id.userName).text.toString())
        } else {
            // On a first create there is no bundle, so oldName is "" and any typed name counts as
            // a change on back press.
            oldName = savedInstanceState?.getString("oldName") ?: ""
            refreshAva()
        }
        Selection.setSelection(findViewById<EditText>(R.id.userName).text, findViewById<EditText>(R.id.userName).text.length)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("restart", true)
        outState.putString("oldName", oldName)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.simple_ok, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.ok -> {Utils.sendAnalytics(TAG, "Изменение инфо", "Отправить", "Меню.Группа")
                saveChanges()
                return true}
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Draws either the image bytes or a placeholder from the name in the avatar view.
     */
    override fun refreshAva(name: String) {
        setAvatarView(findViewById<TextView>(R.id.letter), findViewById<View>(R.id.avatar) as ImageView, name, imageBytes)
    }

    override fun onDestroy() {
        // The dialog is dismissed before super.onDestroy; the receiver registered in onCreate is
        // released afterwards.
        progressDialog?.dismiss()
        super.onDestroy()
        unregisterCustomReceiver(this, broadcastReceiver!!)
    }

    override fun onBackPressed() {
        // Prompts only when the name differs from oldName or an image was picked.
        if (findViewById<EditText>(R.id.userName).text.toString() != oldName || imageChanged) {
            Utils.showMessageDialog(resources.getString(R.string.ask_if_save), this,
                    DialogInterface.OnClickListener { _, _->
                        Utils.sendAnalytics(TAG, "Изменение инфо", "Выйти и сохранить", "Меню.Группа")
                        // saveChanges does not finish the activity; the screen closes only when
                        // the receiver handles a successful reply.
                        saveChanges() }, DialogInterface.OnClickListener{ _, _ ->
                Utils.sendAnalytics(TAG, "Изменение инфо", "Не сохранять", "Меню.Группа")
                super.onBackPressed()})
        } else {
            super.onBackPressed()
        }
    }

    private fun saveChanges() {
        // Trims every character up to and including space, so "  Team\n" becomes "Team" and an
        // all-whitespace name is rejected below.
        val userName = findViewById<EditText>(R.id.userName).text.toString().trim { it <= ' ' }
        if (userName.isNotEmpty() ) {

            // With no photo in memory, falls back to loading one from fullAvaPath.
            if (fullAvaPhoto == null)
                fullAvaPhoto = Utils.getBitmap(fullAvaPath)

            // The avatar type is 3 when imageBytes exist and 5 otherwise, matching the check in
            // onCreate.
            val simpleVCard = SimpleVCard(userName, imageBytes, null, Utils.bitmapToBytes(fullAvaPhoto, true), if (imageBytes == null) 5 else 3)

            share.simpleVCard = simpleVCard
            // Other mode values only store the card and send no request.
            when (userDataMode) {
                2 -> {
                    XMPPService.createGroup(this, isBroadcast)
                    // The dialog appears after the request is issued, and the receiver dismisses
                    // whatever dialog is current.
                    progressDialog = indeterminateProgressDialog(R.string.wait, R.string.receiving_data)
                }
                3 -> {
                    XMPPService.modifyGroup(this, groupUser, isBroadcast)
                    progressDialog = indeterminateProgressDialog(R.string.wait, R.string.receiving_data)
                }
            }
        } else {
            toast(R.string.fill_name_email)
        }
    }

    companion object {

        /**
         * Opens the screen in create mode without a group login.
         */
        fun launchCreate(context: Context, isBroadcast: Boolean = false) {
            context.startActivity<EditGroupProfileActivity>("userDataMode" to 2, "isBroadcast" to isBroadcast)
        }

        /**
         * Opens the screen in modify mode; groupUser must name a contact the contact manager
         * knows, because onCreate reads it with !!.
         */
        fun launchModify(context: Context, groupUser: String, isBroadcast: Boolean = false) {
            context.startActivity<EditGroupProfileActivity>("userDataMode" to 3, "user" to groupUser, "isBroadcast" to isBroadcast)
        }
    }
}
