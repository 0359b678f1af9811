/*
 * Registration screen where the user enters a name and picks one of three avatar variants. On
 * creation it registers a broadcast receiver and, unless restoring saved state, asks XMPPService
 * for the user's data. When the broadcast arrives, the receiver fills the name and photo from
 * share.simpleVCard and preselects the stored avatar variant. Pressing OK builds a SimpleVCard
 * from the name, the chosen avatar type and, for type 3, the photo. It sends that through
 * XMPPService.setUserData and moves on to StatusActivity. The loaded flag and oldAvatarType are
 * kept in the instance bundle so a recreated activity does not request the data again.
 */
package kz.prilano.VTalk.activity.registration

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View

import kotlinx.android.synthetic.main.reg_user_profile.*

import kz.prilano.VTalk.Constants
import kz.prilano.VTalk.R
import kz.prilano.VTalk.activity.status.StatusActivity
import kz.prilano.VTalk.core.SimpleVCard
import kz.prilano.VTalk.core.UserProfileActivity
import kz.prilano.VTalk.service.XMPPService
import kz.prilano.VTalk.utils.registerCustomReceiver
import kz.prilano.VTalk.utils.unregisterCustomReceiver
import kz.prilano.VTalk.utils.Utils

import org.jetbrains.anko.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textChangedListener
import org.jetbrains.anko.toast

/**
 * Ввод данных пользователя при регистрации
 */
class RegUserProfileActivity : UserProfileActivity() {
    /**
     * Set to true once the user-data broadcast arrives, or restored from the bundle; while false,
     * onCreate sends a fresh request to the server.
     */
    private var loaded = false
    /**
     * Avatar type from the server or from saved state. selectOldAva maps 2 to ava1, 4 to ava2 and
     * anything else, including this default 1, to ava3.
     */
    private var oldAvatarType = 1

    private var broadcastReceiver: BroadcastReceiver? = null
    private var phoneNumber: String? = null
    /**
     * Assigned in onCreate; selectAva and selectOldAva read it, so they must not run before that
     * assignment.
     */
    private lateinit var avas: List<View>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reg_user_profile)
        setSupportActionBar(toolbar)

        loadPhoto.onClick { showChooseDialog() }

        // Настраиваем имя:
        userName.textChangedListener {
            // Every edit redraws the avatar preview from the current text and imageBytes.
            onTextChanged { charSequence, i, i1, i2 -> refreshAva(charSequence.toString()) }
        }

        phoneNumber = intent.getStringExtra("phoneNumber")

        // For the APP_ITYS build the offer text is hidden; otherwise links inside it become
        // clickable.
        if (Utils.getBuildType() == Constants.APP_ITYS)
            offer.visibility = View.INVISIBLE
        else
            offer.movementMethod = LinkMovementMethod.getInstance()

        refreshAva()

        // Подготовливаем broadcast-ресивер:
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                loaded = true
                progressBar.visibility = View.GONE

                // Заполняем поля:
                val data = share.simpleVCard
                if (data != null) {
                    val name = data.name
                    if (name != null) {
                        // The server name is applied only if it is not just the phone number and
                        // the user has not typed anything yet, so typed input is never
                        // overwritten.
                        if (name != data.phoneNumber && userName.text.isEmpty())
                            userName.setText(name)
                        // Moves the cursor to the end of the name.
                        Selection.setSelection(userName.text as Spannable, userName.text.length)
                    }
                    val bitmap = data.bitmap
                    if (bitmap != null) {
                        imageBytes = bitmap // Запоминаем фото
                    }
                    oldAvatarType = data.avatarType
                    refreshAva(userName.text.toString())
                    selectOldAva()
                }
            }
        }

        // Регистрируем broadcast:
        registerCustomReceiver(this, broadcastReceiver!!, "kz.prilano.VTalk.onReceiveUserData")

        // On a first launch savedInstanceState is null, so loaded is false and the request below
        // is sent.
        loaded = savedInstanceState != null && savedInstanceState.getBoolean("loaded")
        // Запрашиваем данные с сервера только при первом открытии Activity:
        if (!loaded) {
            // Запрашиваем данные пользователя с сервера:
            XMPPService.getUserData(this)

            progressBar.visibility = View.VISIBLE
        }

        // Слушатель кликов по выбору аватарки:
        val avaClickListener = View.OnClickListener { v -> selectAva(v) }
        avas = listOf<View>(ava1, ava2, ava3)
        for (view in avas) view.setOnClickListener(avaClickListener)

        // Runs after the receiver setup, so a saved value replaces the default before the
        // preselection.
        if (savedInstanceState != null)
            oldAvatarType = savedInstanceState.getInt("oldAvatarType")
        selectOldAva()
        Selection.setSelection(userName.text as Spannable, userName.text.length)
    }

    /**
     * Treats the avatar views as a single-choice group: all are cleared, then only v is marked
     * selected.
     */
    private fun selectAva(v: View) {
        for (view in avas) view.isSelected = false
        v.isSelected = true
    }

    private fun selectOldAva() {
        when (oldAvatarType) {
            2 -> selectAva(ava1)
            4 -> selectAva(ava2)
            else -> selectAva(ava3)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("loaded", loaded)
        outState.putInt("oldAvatarType", oldAvatarType)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.simple_ok, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.ok -> {
                // The trim predicate strips leading and trailing characters up to and including
                // the space, so control characters go too.
                val userName = this.userName.text.toString().trim { it <= ' ' }

                // Заполнены ли все поля:
                if (!userName.isEmpty()) {
                    if (fullAvaPhoto == null) // Загружаем фото из файла если нет
                        fullAvaPhoto = Utils.getBitmap(fullAvaPath)
                    // Тип аватарки по выбранному варианту:
                    val avatarType = if (ava1.isSelected)
                        2
                    else if (ava2.isSelected)
                        4
                    else if (ava3.isSelected && imageBytes != null) 3
                    else 1
                    // Заполняем данные для сохранения:
                    when (avatarType) {
                        // Types without a photo send null for both image fields.
                        1, 2, 4 ->
                            share.simpleVCard = SimpleVCard(
                                userName, null, phoneNumber, null, avatarType)
                        // Type 3 sends the preview bytes and the full photo converted by
                        // Utils.bitmapToBytes.
                        3 -> share.simpleVCard = SimpleVCard(
                                userName, imageBytes, phoneNumber, Utils.bitmapToBytes(fullAvaPhoto, true), avatarType)
                    }

                    // Сохраняем данные на сервер:
                    XMPPService.setUserData(this)

                    // finish() does not stop this method, so StatusActivity is still launched from
                    // this context.
                    finish()
                    StatusActivity.launch(this, true)
                } else toast(R.string.fill_name_email)

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun refreshAva(name: String) {
        setAvatarView(letter, avatar, name, imageBytes)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is always assigned in onCreate before this runs, which is what the non-null
        // assertion relies on.
        unregisterCustomReceiver(this, broadcastReceiver!!)
    }

    companion object {
        /**
         * The number travels as the "phoneNumber" extra that onCreate reads back.
         */
        fun launch(context: Context, phoneNumber: String) = context.startActivity<RegUserProfileActivity>(
                "phoneNumber" to phoneNumber
        )
    }
}
