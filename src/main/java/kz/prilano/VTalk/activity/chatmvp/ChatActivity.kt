/*
 * Runs the chat screen as the view half of a presenter pair: it builds the layout, message list
 * and input panel, then hands every user event, menu choice, selection action, activity result and
 * broadcast to ChatPresenter. The presenter answers by calling the View methods further down,
 * which update the adapter, the toolbar and the input fragment, scroll the list or open other
 * screens. onCreate registers the view with setView before any other presenter call and runs
 * firstInit before create. The chat broadcast listener lives from onCreate to onDestroy, while
 * status, chat-state and group listeners are registered only between onResume and onPause.
 */
package kz.prilano.VTalk.activity.chatmvp

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v4.util.LruCache
import android.support.v7.view.ActionMode
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance

import es.dmoral.toasty.Toasty

import kz.prilano.VTalk.Constants
import kz.prilano.VTalk.R
import kz.prilano.VTalk.Tabs
import kz.prilano.VTalk.activity.chat.ChatAdapter
import kz.prilano.VTalk.activity.chat.InputPanelActivity
import kz.prilano.VTalk.activity.chat.input_panel.AttachCallback
import kz.prilano.VTalk.activity.chat.input_panel.InputFragment
import kz.prilano.VTalk.activity.chat.input_panel.InputPanelCallback
import kz.prilano.VTalk.activity.chat.input_panel.SendCallback
import kz.prilano.VTalk.activity.chat.model.ListPosScroll
import kz.prilano.VTalk.activity.chat.model.OnInputChanged
import kz.prilano.VTalk.activity.chatmvp.audio.ChatAudioCallback
import kz.prilano.VTalk.activity.contact_info.InfoActivity
import kz.prilano.VTalk.activity.file_explorer.FileExplorerActivity
import kz.prilano.VTalk.activity.gallery.album_view.AlbumActivity
import kz.prilano.VTalk.activity.group_info.GroupInfoActivity
import kz.prilano.VTalk.activity.image_viewer.ImageViewerActivity
import kz.prilano.VTalk.activity.main.MainActivity
import kz.prilano.VTalk.activity.view_geopos.ViewGeoposActivity
import kz.prilano.VTalk.base.permissions.PermHelper
import kz.prilano.VTalk.core.BackgroundItem
import kz.prilano.VTalk.core.ChatItem
import kz.prilano.VTalk.core.ChatItemClick
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.core.CustomView.CircleImageView
import kz.prilano.VTalk.core.DefaultActionMode
import kz.prilano.VTalk.core.EndlessScrollListener
import kz.prilano.VTalk.dialog.PictureCompressActivity
import kz.prilano.VTalk.dialog.SendFileDialog
import kz.prilano.VTalk.utils.IntentUtils
import kz.prilano.VTalk.utils.Utils
import kz.prilano.call.call.CallManager

import net.i2p.android.ext.floatingactionbutton.FloatingActionButton

/**
 * Acts as the callback target for the adapter, the input panel, the attach menu and audio items,
 * and mostly forwards each call unchanged to the presenter.
 */
class ChatActivity : InputPanelActivity(), ChatPresenter.View, ChatItemClick, SendCallback, AttachCallback, InputPanelCallback, OnInputChanged,
        ChatAudioCallback {

    companion object {
        /**
         * Opens the chat for the given user with no extra state, so onCreate sees the default
         * start chat id and passes null.
         */
        fun launch(context: Context, user:String) {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra("user", user)
            context.startActivity(intent)
        }

        /**
         * Passes a chat id under the same "fileChatId" key that onCreate reads to choose the start
         * chat.
         */
        fun launch(context: Context, user: String, chatId: Long) {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra("user", user)
            intent.putExtra("fileChatId", chatId)
            context.startActivity(intent)
        }

        /**
         * When clearTop is set, an existing instance above which other activities sit is brought
         * forward with those activities removed, rather than a new one stacked on top.
         */
        fun launch(context: Context, user: String, fromNotif: Boolean, clearTop: Boolean) {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra("user", user)
            intent.putExtra("from_notification", fromNotif)
            if (clearTop) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(intent)
        }
    }

    /**
     * Request codes that onActivityResult uses to route each returned result to the matching
     * presenter method; they must stay distinct from each other.
     */
    private val RESULT_PHOTO = 1
    private val RESULT_COMPRESS = 2
    private val RESULT_GALLERY = 3
    private val RESULT_CONFIRM_FILE = 4
    private val RESULT_VIDEO = 5
    private val RESULT_CONTACT = 6
    private val RESULT_FILE = 7


    /**
     * The presenter is obtained through the injector, and every method below that touches it
     * depends on that injection having succeeded.
     */
    private val presenter: ChatPresenter by injector.instance()

    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: ChatAdapter
    private lateinit var scrollListener: EndlessScrollListener
    private lateinit var inputFragment: InputFragment

    /**
     * Created in initReceivers and registered or unregistered in the lifecycle callbacks, each one
     * forwarding its intent to the presenter.
     */
    private lateinit var chatReceiver: BroadcastReceiver
    private lateinit var userStatusReceiver: BroadcastReceiver
    private lateinit var userChatStateReceiver: BroadcastReceiver
    private lateinit var groupReceiver: BroadcastReceiver


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentView = MyChatLayout(this)
        setContentView(contentView)
        presenter.setView(this)

        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        inputFragment = (supportFragmentManager.findFragmentById(R.id.inputPanel)) as InputFragment
        // actionMode is a property initializer, so it already exists when onCreate runs and the
        // adapter can share the same action mode object the activity later starts and finishes.
        adapter = ChatAdapter(actionMode, this)
        layoutManager = LinearLayoutManager(this)
        (findViewById(R.id.recyclerView) as RecyclerView).layoutManager = layoutManager
        (findViewById(R.id.recyclerView) as RecyclerView).adapter = adapter
        (findViewById(R.id.recyclerView) as RecyclerView).itemAnimator.changeDuration = 0
        // For one build type, with no stored background data, a default background of type 2 and
        // colour #ffffff is set on the background image.
        if (Utils.getBuildType() == Constants.APP_RUTA && currentState.backgroundData == null){
            Utils.setChatBackground(findViewById(R.id.recyclerViewBackground) as ImageView, BackgroundItem(2, "#ffffff"))
        }

        // Applies the background type and data held in currentState to the image behind the list.
        Utils.setChatBackground(findViewById(R.id.recyclerViewBackground) as ImageView, BackgroundItem(currentState.backgroundType, currentState.backgroundData))

        (findViewById(R.id.recyclerView) as RecyclerView).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // A smaller bottom edge means the list was squeezed, for example by the soft
                // keyboard; if the last item was visible, scrolling back to the end keeps the
                // newest message on screen.
                if (bottom < oldBottom && isListAtBottom()) setListToBottom()
            }
        })
        // Paging is driven by scrolling: the listener asks the presenter for older or newer pages
        // and hands over a LoadCallback for the presenter to report back on.
        scrollListener = object : EndlessScrollListener() {
            override fun loadPrev(loadCallback: LoadCallback) {
                presenter.onScrollPrev(loadCallback)
            }

            override fun loadNext(loadCallback: LoadCallback) {
                presenter.onScrollNext(loadCallback)
            }

            // Signals that the list has reached the end of the newer items.
            override fun loadNextEof() {
                presenter.scrollNextEof()
            }
        }
        (findViewById(R.id.recyclerView) as RecyclerView).addOnScrollListener(scrollListener)

        (findViewById(R.id.toolbarLay) as LinearLayout).setOnClickListener {
            // Tapping the toolbar area behaves like the Info menu item.
            presenter.actionInfoClick()
        }
        val user = intent.getStringExtra("user")
        // getLongExtra cannot return null, so -1 marks a missing extra; for example,
        // launch(context, user) leaves the key unset, -1 comes back, and the presenter receives
        // null.
        var startChatId:Long? = intent.getLongExtra("fileChatId", -1)
        if (startChatId == -1L) startChatId = null
        val fromNotif = intent.getBooleanExtra("from_notification", false)


        // A fresh start, or a saved state with an uninitialised presenter, both get a full first
        // setup; otherwise only create restores from the bundle.
        if (savedInstanceState == null || !presenter.isInit()) {
            presenter.firstInit(user, startChatId, fromNotif)
        }
        presenter.create(savedInstanceState)
        // Receivers must be built before any registration, because registerOnCreateReceivers and
        // the later onResume registration use the lateinit fields.
        initReceivers()
        registerOnCreateReceivers()

        (findViewById(R.id.fab) as FloatingActionButton).setOnClickListener({
            presenter.fabClicked()
        })
    }

    override fun onDestroy() {
        (findViewById(R.id.recyclerView) as RecyclerView).adapter = null
        super.onDestroy()
        presenter.destroy()
        unregisterOnDestroyReceivers()
    }


    /**
     * Null items from the adapter are ignored, so the presenter only ever gets a real ChatItem.
     */
    override fun onChatItemClick(item: ChatItem?) {
        if (item != null) {
            presenter.chatClick(item)
        }
    }

    override fun onGroupAvatarClick(item: ChatItem?) {
        if (item != null) {
            presenter.groupAvatarClick(item)
        }
    }


    override fun onReplyChatItemClick(item: ChatItem?) {
        if (item != null) {
            presenter.replyChatItemClick(item)
        }
    }


    override fun send(chatItem: ChatItem) { presenter.send(chatItem) }


    /**
     * Back press is handled in three stages: an open bottom panel of the input fragment is closed
     * first, then the presenter may consume the event, and only when it returns false does the
     * activity take the default back action.
     */
    override fun onBackPressed() {
        var interrupt = false
        if (isBottomVisible()){
            hideBottom()
            interrupt = true
        }

        if (!interrupt && !presenter.onBackPressed()) super.onBackPressed()
    }



    override fun attachPhoto() { presenter.attachPhoto() }
    override fun attachVideo() { presenter.attachVideo() }
    override fun attachContact() { presenter.attachContact() }
    override fun attachGallery() { presenter.attachGallery() }




    /**
     * Routes results by request code alone; when data is null each safe-call extra becomes null,
     * and otherwise missing extras fall back to false for compress, 0 for the chat id and 2 for
     * msg_type.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RESULT_PHOTO) {
            presenter.resultPhoto()
        }else if (requestCode == RESULT_COMPRESS){
            val fileName = data?.getStringExtra("fileName")
            val compress = data?.getBooleanExtra("compress", false)
            val chatId = data?.getLongExtra("fileChatId", 0)
            presenter.resultCompressFile(fileName, compress, chatId)
        }else if (requestCode == RESULT_GALLERY) {
            val compress = data?.getBooleanExtra("compress", false)
            presenter.resultGallery(compress)
        }else if (requestCode == RESULT_CONFIRM_FILE) {
            val fileName = data?.getStringExtra("fileName")
            val fileType = data?.getIntExtra("msg_type", 2)
            val chatId = data?.getLongExtra("fileChatId", 0)
            presenter.resultConfirmFile(fileName, fileType, chatId)
        }else if(requestCode == RESULT_VIDEO){
            // Video and contact results reach the presenter only when a URI came back.
            if (data != null) {
                if (data.data != null) presenter.resultVideo(data.data)
            }
        }else if(requestCode == RESULT_CONTACT){
            if (data != null) {
                if (data.data != null) presenter.resultContact(data.data)
            }
        }else if(requestCode == RESULT_FILE) {
            // A single picked file arrives as data.data, several as clipData; clipData is read
            // only on Jelly Bean and newer, so older devices always pass null.
            val uri = data?.data
            var clipData: ClipData? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) clipData = data?.clipData
            presenter.resultFile(uri, clipData)
        }
        else {
            // Request codes not listed here go to the base class, which may handle its own
            // requests.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
    }

    override fun onResume() {
        super.onResume()
        registerOnResumeReceivers()
        presenter.resume()
    }

    override fun onPause() {
        // The current input text is passed to the presenter before super.onPause, while the
        // fragment still holds it.
        presenter.pause(inputFragment.inputText)
        super.onPause()
        unregisterOnPauseReceivers()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu is inflated first so the presenter can adjust the items it already contains
        // before the base class finishes.
        menuInflater.inflate(R.menu.chat_activity_menu, menu)
        presenter.createOptionsMenu(menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            R.id.action_silent -> { presenter.actionSilentClick(item); true }
            R.id.info -> { presenter.actionInfoClick(); true }
            R.id.action_send_file -> { presenter.actionSendFileClick(); true }
            R.id.action_clear -> { presenter.actionClearClick(); true }
            R.id.received_files -> { presenter.actionReceivedFilesClick(); true }
            R.id.call -> { presenter.actionCallClick(); true }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Contextual action bar for selected messages; each menu item is sent to the matching
     * presenter action, and returning false for unknown ids lets the framework ignore them.
     */
    private val actionMode = object : DefaultActionMode(this){
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.chat_activity_context, menu)
            return super.onCreateActionMode(mode, menu)
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The presenter can show or hide context items to suit the current selection each time
            // the bar is prepared.
            presenter.onPrepareActionMode(menu)
            return super.onPrepareActionMode(mode, menu)
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when(item.itemId){
                R.id.del -> { presenter.delSelected(); true }
                R.id.modify -> { presenter.modifySelected(); true }
                R.id.share -> { presenter.shareSelected(); true }
                R.id.reply -> { presenter.replySelected(); true }
                R.id.save -> { presenter.saveSelected(); true }
                R.id.copy -> { presenter.copySelected(); true }
                R.id.resend -> { presenter.sendSelected(); true }
                else -> false
            }
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            super.onDestroyActionMode(mode)
            presenter.onDestroyActionMode()
        }

        override fun finishActionMode() {
            presenter.finishActionMode()
        }
        override fun notifyAdapterUpdate(o: Any) {
            // Only ChatItem objects may be passed here; any other type fails the cast with a
            // ClassCastException.
            adapter.itemUpdate(o as ChatItem)
        }
    }


    override fun closeReplyMode() { presenter.endReplyMode() }
    override fun gotoReplyMessage() { presenter.gotoReplyMessage() }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Along with the base state, saves the first visible position and offset and whether the
        // list sat at the bottom, so the presenter can restore the scroll later.
        presenter.saveInstanceState(outState, getListPos(), isListAtBottom())
    }

    /**
     * Typing that leaves an empty string does not notify the presenter.
     */
    override fun onInput(text: String) { if (text != "") presenter.textChanged() }
    override fun playPauseClick(item: ChatItem) { presenter.playPauseClick(item) }
    override fun changeProgress(item: ChatItem) { presenter.changeProgress(item) }


    //RECEIVERS
    private fun initReceivers() {
        // Each receiver body only forwards the raw intent; parsing and state changes happen in the
        // presenter.
        chatReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                presenter.chatReceive(intent)
            }
        }
        userStatusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                presenter.userStatusReceive(intent)
            }
        }
        userChatStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                presenter.userChatStateReceive(intent)
            }
        }
        groupReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, receiveIntent: Intent) {
                presenter.groupUsersReceive(receiveIntent)
            }
        }
    }

    private fun registerOnCreateReceivers() {
        // The message receiver stays registered for the whole activity lifetime, so incoming
        // messages are handled even while paused.
        Utils.registerReceiver(this, chatReceiver, "kz.prilano.VTalk.onReceiveMessage")
    }

    private fun unregisterOnDestroyReceivers() {
        Utils.unregisterReceiver(this, chatReceiver)
    }

    private fun registerOnResumeReceivers() {
        // Status, chat-state and group updates are only listened to while the screen is in the
        // foreground; unregisterOnPauseReceivers must remove the same three.
        Utils.registerReceiver(this, userStatusReceiver, "kz.prilano.VTalk.onReceiveUserStatus")
        Utils.registerReceiver(this, userChatStateReceiver, "kz.prilano.VTalk.onReceiveChatState")
        Utils.registerReceiver(this, groupReceiver, "kz.prilano.VTalk.onReceiveGroup")
    }

    private fun unregisterOnPauseReceivers() {
        Utils.unregisterReceiver(this, userStatusReceiver)
        Utils.unregisterReceiver(this, userChatStateReceiver)
        Utils.unregisterReceiver(this, groupReceiver)
    }



    /**
     * Captures the scroll position as the first visible adapter position plus the pixel top of the
     * first child, for example (12, -40) when item 12 is partly scrolled off by 40 px; with no
     * children the offset is 0 and the position is RecyclerView.NO_POSITION.
     */
    private fun getListPos(): ListPosScroll {
        val pos = layoutManager.findFirstVisibleItemPosition()
        val v = layoutManager.getChildAt(0)
        val offset = (v?.top ?: 0)
        return ListPosScroll(pos, offset)
    }



    override fun showProgress()                                 { (findViewById(R.id.progressBar) as ProgressBar).visibility = View.VISIBLE}
    override fun hideProgress()                                 { (findViewById(R.id.progressBar) as ProgressBar).visibility = View.GONE}
    /**
     * The presenter's list is handed to the adapter as a MutableList.
     */
    override fun setItems(chatItems: List<ChatItem>)     { adapter.setItems(chatItems as MutableList<ChatItem>) }
    /**
     * Sets the name, hides the status subtitle until setUserStatus shows it, and loads the avatar
     * using the supplied bitmap cache.
     */
    override fun setToolbar(contactItem: ContactItem, cache: LruCache<Int, Bitmap>) {
        (findViewById(R.id.title) as TextView).text = contactItem.name
        (findViewById(R.id.subtitle) as TextView).visibility = View.GONE
        Utils.loadAvatar(findViewById(R.id.letter) as TextView, findViewById(R.id.logo) as CircleImageView, contactItem, cache)
    }
    override fun addItem()                                      { adapter.itemAdd() }
    /**
     * Keeps the view still while older items are inserted above it: the position and top offset
     * are read before insertion, then shifted by size. For example, with item 5 first visible at
     * top -30 and 20 items added, the list scrolls to position 25 at -30, which is the same
     * message.
     */
    override fun addItemsPrev(size: Int) {
        val index = layoutManager.findFirstVisibleItemPosition()+size
        val v = layoutManager.getChildAt(0)
        val top = (v?.top ?: 0)
        adapter.itemAddArrayAtBegin(size)
        layoutManager.scrollToPositionWithOffset(index, top)
    }
    override fun addItemsNext(size: Int)                        { adapter.itemAddArray(size) }
    /**
     * Scrolls so that the last adapter item is visible.
     */
    override fun setListToBottom()                              { layoutManager.scrollToPosition(adapter.itemCount-1) }
    override fun isListAtBottom(): Boolean {
        val findLastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        // True only when the last adapter item is on screen; with an empty list both sides are -1,
        // so it also returns true.
        return findLastVisibleItemPosition == (adapter.itemCount-1)
    }
    override fun isBottomVisible(): Boolean {
        // Whether the input fragment's bottom panel is showing; onBackPressed closes it first.
        return inputFragment.isBottomVisible
    }
    override fun hideBottom() {
        inputFragment.hideBottom()
    }
    override fun launchCamera(photoPath: String) {
        // The photo is written to photoPath; on return the presenter is notified through
        // RESULT_PHOTO without any data.
        IntentUtils.launchCameraPhoto(this, photoPath, RESULT_PHOTO)
    }
    override fun launchPictureCompress(msg: String, filePath: String, chatId: Long, skip: Boolean) {
        // The compress screen reports back with fileName, compress and fileChatId extras under
        // RESULT_COMPRESS.
        PictureCompressActivity.launchActivityForResult(this, msg, filePath, chatId, RESULT_COMPRESS, skip)
    }
    override fun errorFileTooBig() {
        Toasty.error(this, getString(R.string.file_too_big), Toast.LENGTH_LONG).show()
    }
    override fun errorUnknown() {
        Toasty.error(this, getString(R.string.file_error), Toast.LENGTH_LONG).show()
    }
    override fun setNoConnectionVisible(visible: Boolean) {
        (findViewById(R.id.noConnection) as TextView).visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
    override fun updateItem(chatItem: ChatItem) {
        adapter.itemUpdate(chatItem)
    }
    override fun launchGallery() {
        val intent = Intent(this, AlbumActivity::class.java)
        startActivityForResult(intent, RESULT_GALLERY)
    }
    override fun launchConfirmSendFile(filePath: String, fileType: Int, chatId: Long) {
        // The confirmation screen returns fileName, msg_type and fileChatId under
        // RESULT_CONFIRM_FILE.
        SendFileDialog.launchActivity(this, RESULT_CONFIRM_FILE, filePath, fileType, chatId, false)
    }
    override fun launchVideo(highVideoQuality: Int) {
        IntentUtils.launchCameraVideo(this, RESULT_VIDEO, highVideoQuality)
    }
    override fun launchPickContact() {
        IntentUtils.launchPickContact(this, RESULT_CONTACT)
    }
    override fun launchAddContact(name: String, phone: String) {
        IntentUtils.addContactToPhonebook(this, name, phone)
    }
    override fun launchViewGeopos() {
        // The geoposition screen opens only after fine-location permission is granted, using
        // request code 13.
        requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, object : PermHelper(13){
            override fun resultSuccess() {
                val intent = Intent(this@ChatActivity, ViewGeoposActivity::class.java)
                startActivity(intent)
            }
        })
    }
    override fun getFilePermission(body: () -> Unit) {
        // body runs only if storage write permission is granted, under request code 18.
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, FilePermissionHelper(body, 18))
    }
    override fun launchImageViewer(chatItem: ChatItem, userId: Int){
        ImageViewerActivity.launchActivity(this, chatItem, userId)
    }
    override fun launchOpenFile(chatItem: ChatItem){
        Utils.openChatFileExternal(chatItem, this as Context)
    }
    override fun errorFileDeleted() {
        Toasty.error(this, "Данный файл был удален").show()
    }
    override fun showClearHistoryDialog(body: (Context) -> Unit) {
        // The callback runs with the activity as its Context once the dialog's button is clicked.
        Utils.showMessageDialog(getString(R.string.clear_history_confirm), this, DialogInterface.OnClickListener {
            dialogInterface, i -> body(this)
        })
    }

    override fun updateAll() {
        adapter.notifyDataSetChanged()
    }

    /**
     * Group chats open the group info screen and private chats the contact info screen, both for
     * the same user string.
     */
    override fun launchInfo(isGroup: Boolean, user: String) {
        if (isGroup) {
            GroupInfoActivity.launchActivity(this, user)
        }else{
            InfoActivity.launchActivity(this, user)
        }
    }

    override fun launchReceivedFiles(filePath:String) {
        FileExplorerActivity.launchActivity(this, filePath)
    }

    override fun launchAttachFile() {
        IntentUtils.launchAttachFile(this, RESULT_FILE)
    }

    override fun showNoInternet() {
        Toasty.error(this, getString(R.string.no_connection_call), Toast.LENGTH_LONG).show()
    }

    override fun getAudioPermission(body: () -> Unit) {
        // body runs only if audio recording permission is granted, under request code 16.
        requestPermission(Manifest.permission.RECORD_AUDIO, AudioPermissionHelper(body, 16))
    }

    override fun launchCall(user:String) {
        // CallManager comes from the application-wide Kodein rather than the activity injector.
        val callManager:CallManager = appKodein().instance()
        callManager.startCall(this, user)
    }

    override fun finishActionMode() {
        // Closes the selection bar immediately; the actionMode callbacks then notify the presenter
        // through onDestroyActionMode.
        actionMode.finishActionModeNow()
    }

    override fun isActionMode(): Boolean {
        return actionMode.isActionMode()
    }

    override fun deleteItem(index: Int) {
        // Only notifies the adapter of the removal at index; the underlying item list has to be
        // changed elsewhere before this call.
        adapter.notifyItemRemoved(index)
    }

    override fun showMessageCopyToast(count: Int) {
        // Exactly one copied message gets the singular text; any other count, including 0, gets
        // the plural text.
        if (count == 1){
            Toasty.success(this, getString(R.string.message_copied)).show()
        }else{
            Toasty.success(this, getString(R.string.messages_copied)).show()
        }
    }

    override fun launchResend() {
        Utils.resend(this)
    }

    override fun replySelected(item: ChatItem) {
        // The bottom state is read before reply mode changes the input panel, so the list can be
        // pinned to the end again if it was there.
        val atBottom = isListAtBottom()
        inputFragment.replyMode(item)
        if (atBottom) setListToBottom()
    }

    override fun replyModified(item: ChatItem) {
        // The message text is placed in the input before modify mode starts, so editing begins
        // from the existing text.
        inputFragment.inputText = item.getMessageText()
        inputFragment.modifyMode()
    }

    override fun showSavedToGallery() {
        Toasty.success(this, getString(R.string.photo_to_gallery)).show()
    }

    override fun launchShare(items: List<ChatItem>) {
        IntentUtils.share(this, items)
    }

    override fun endReplyMode() {
        inputFragment.endReplyMode()
    }

    override fun endModifyMode() {
        inputFragment.endModifyMode()
    }

    override fun scrollListToPos(pos: ListPosScroll) {
        // Restores a position captured by getListPos, placing item pos at pixel offset offset.
        layoutManager.scrollToPositionWithOffset(pos.pos, pos.offset)
    }

    override fun startActionMode() {
        actionMode.startActionMode()
    }

    override fun setUserStatus(status: String) {
        (findViewById(R.id.subtitle) as TextView).text = status
        (findViewById(R.id.subtitle) as TextView).visibility = View.VISIBLE
    }

    override fun setChatText(text: String) {
        inputFragment.inputText = text
    }

    override fun setFabVisible(visible: Boolean) {
        (findViewById(R.id.fab) as FloatingActionButton).visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun launchMain(tab: Tabs) {
        MainActivity.launchActivity(this, tab)
    }





    /**
     * Root view that inflates the chat layout into itself; as an inner class it can call the
     * activity's list helpers during measuring.
     */
    inner class MyChatLayout(context: Context): RelativeLayout(context) {
        init {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            inflater.inflate(R.layout.chat, this)
        }


        // Keeps the list pinned to the bottom when the layout shrinks (e.g. keyboard shown)
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // For example, a current height of 1800 px and a proposed 1100 px means the view is
            // shrinking; if the last item was visible, the scroll is issued before super measures
            // the children.
            val proposedHeight = MeasureSpec.getSize(heightMeasureSpec)
            val actualHeight = height

            if (actualHeight > proposedHeight && isListAtBottom()) setListToBottom()

            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}


/**
 * Permission callback that runs the stored action only when the request is granted.
 */
private class FilePermissionHelper(val body: () -> Unit, requestCode: Int):PermHelper(requestCode){
    override fun resultSuccess() {
        body.invoke()
    }
}

/**
 * Same as FilePermissionHelper, used for the audio recording request.
 */
private class AudioPermissionHelper(val body: () -> Unit, requestCode: Int):PermHelper(requestCode){
    override fun resultSuccess() { body.invoke() }
}
