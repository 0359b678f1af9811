/*
 * Defines the chat screen's presenter contract and, nested inside it, the View contract the
 * presenter drives. The screen passes in lifecycle calls, menu and action-mode clicks, activity
 * results, broadcast intents and list scroll callbacks. The presenter answers through View
 * methods: it updates the list and toolbar, switches reply and modify modes, starts other screens
 * and reports errors. playPauseClick and changeProgress have the same names and argument as the
 * ChatAudioCallback calls made by audio rows.
 */
package kz.prilano.VTalk.activity.chatmvp

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v4.util.LruCache
import android.view.Menu
import android.view.MenuItem

import kz.prilano.VTalk.Tabs
import kz.prilano.VTalk.activity.chat.model.ListPosScroll
import kz.prilano.VTalk.core.ChatItem
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.core.EndlessScrollListener
import kz.prilano.call.base.BasePresenter
import kz.prilano.call.base.BaseView

interface ChatPresenter : BasePresenter {
    /**
     * Implemented by the chat screen; every method here is a command or a query the presenter
     * issues.
     */
    interface View : BaseView {
        fun addItem()
        /**
         * Each paging method takes the count of items added, so the view can update only that
         * range.
         */
        fun addItemsNext(size: Int)
        fun addItemsPrev(size: Int)
        fun setFabVisible(visible: Boolean)
        fun setNoConnectionVisible(visible: Boolean)
        fun scrollListToPos(pos: ListPosScroll)
        fun setListToBottom()
        fun isBottomVisible(): Boolean
        /**
         * The bitmap cache is handed over together with the contact when the toolbar is built.
         */
        fun setToolbar(contactItem: ContactItem, cache: LruCache<Int, Bitmap>)
        fun setUserStatus(status: String)
        fun isActionMode(): Boolean
        fun isListAtBottom(): Boolean
        fun hideBottom()
        fun setItems(chatItems: List<ChatItem>)
        fun startActionMode()
        fun finishActionMode()
        fun updateAll()
        fun updateItem(chatItem: ChatItem)
        fun replySelected(item: ChatItem)
        fun replyModified(item: ChatItem)
        fun endReplyMode()
        fun deleteItem(index: Int)
        fun endModifyMode()
        fun launchMain(tab: Tabs)
        fun launchInfo(isGroup: Boolean, user: String)
        /**
         * Each permission request carries the action that needs the permission as a lambda.
         */
        fun getFilePermission(body: () -> Unit)
        fun getAudioPermission(body: () -> Unit)
        fun setChatText(text: String)
        fun launchAttachFile()
        fun launchCamera(photoPath: String)
        fun launchGallery()
        fun launchPickContact()
        fun launchAddContact(name: String, phone: String)
        fun launchOpenFile(chatItem: ChatItem)
        fun launchVideo(highVideoQuality: Int)
        fun launchImageViewer(chatItem: ChatItem, userId: Int)
        /**
         * Send-file confirmation carries the file path, the numeric file type and the target chat
         * id.
         */
        fun launchConfirmSendFile(filePath: String, fileType: Int, chatId: Long)
        fun launchResend()
        fun launchCall(user: String)
        fun launchReceivedFiles(filePath: String)
        fun launchShare(items : List<ChatItem>)
        fun launchViewGeopos()

        /**
         * The skip flag is passed through with the message, path and chat id.
         */
        fun launchPictureCompress(msg: String,filePath: String,chatId: Long,skip: Boolean)

        fun showMessageCopyToast(count: Int)
        /**
         * The dialog's action receives a Context from the view instead of the presenter holding
         * one.
         */
        fun showClearHistoryDialog(body: (context: Context) -> Unit)
        fun errorFileTooBig()
        fun errorUnknown()
        fun errorFileDeleted()
        fun showNoInternet()
        fun showSavedToGallery()
    }

    /**
     * Pairs with saveInstanceState, which stores the list position and the at-bottom flag in the
     * Bundle that comes back here.
     */
    fun create(savedState: Bundle?)
    fun resume()
    /**
     * The current input text is passed in on pause so the presenter can keep it.
     */
    fun pause(textToSave: String)
    fun saveInstanceState(outState: Bundle, listPos: ListPosScroll, isListAtBottom: Boolean)
    fun send(chatItem: ChatItem)
    fun actionCallClick()
    fun actionClearClick()
    fun actionInfoClick()
    fun actionReceivedFilesClick()
    fun actionSilentClick(item: MenuItem)
    fun actionSendFileClick()

    fun textChanged()

    fun resultPhoto()
    /**
     * Nullable parameters let result handlers receive missing values.
     */
    fun resultGallery(compress: Boolean?)
    fun resultContact(uri: Uri)
    fun resultFile(uri: Uri?, clipData: ClipData?)
    fun resultVideo(uri: Uri)
    fun resultConfirmFile(fileName: String?, fileType: Int?, chatId: Long?)
    fun playPauseClick(item: ChatItem)
    fun changeProgress(item: ChatItem)
    fun attachPhoto()
    fun attachGallery()
    fun attachContact()
    fun attachVideo()

    fun onBackPressed(): Boolean

    fun scrollNextEof()
    fun fabClicked()
    fun chatClick(item: ChatItem)
    fun groupAvatarClick(item: ChatItem)
    fun resultCompressFile(fileName: String?, compress: Boolean?, chatId: Long?)
    fun replyChatItemClick(item: ChatItem)

    fun createOptionsMenu(menu: Menu)

    /**
     * Paging calls pass along the scroll listener's LoadCallback.
     */
    fun onScrollPrev(loadCallback: EndlessScrollListener.LoadCallback)
    fun onScrollNext(loadCallback: EndlessScrollListener.LoadCallback)
    fun onPrepareActionMode(menu: Menu)

    fun onDestroyActionMode()

    /**
     * Takes the user, an optional starting chat id, and whether the screen was opened from a
     * notification; isInit lets callers check whether this has already run.
     */
    fun firstInit(user: String, startChatId: Long?, fromNotif: Boolean)
    fun isInit(): Boolean
    /**
     * The "Selected" operations act on the rows chosen in action mode.
     */
    fun copySelected()
    fun delSelected()
    fun saveSelected()
    fun modifySelected()
    fun replySelected()
    fun shareSelected()
    fun finishActionMode()
    /**
     * These take raw broadcast intents, and reading their contents is left to the presenter.
     */
    fun userStatusReceive(intent : Intent)
    fun userChatStateReceive(intent: Intent)
    fun groupUsersReceive(intent: Intent)
    fun chatReceive(intent: Intent)
    fun sendSelected()
    fun gotoReplyMessage()
    fun endReplyMode()
}
