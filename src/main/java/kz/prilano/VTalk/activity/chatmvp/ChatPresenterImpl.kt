/*
 * Presenter for one chat screen: it turns screen actions into calls on the message repository, the
 * contact manager and the service executor, then tells the view what to add, update, scroll or
 * show. firstInit must run before create, resume or any handler, because it fills the lateinit
 * user and contactItem that almost every method reads. resume registers this object on the event
 * bus and starts chat-state and ping traffic, and pause undoes both. Long list work runs in
 * background task objects that are handed this presenter and share scrollLock with it. Every view
 * call goes through a nullable view, so calls made after destroy do nothing.
 */
package kz.prilano.VTalk.activity.chatmvp

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.instance

import java.io.File

import kz.prilano.VTalk.Constants
import kz.prilano.VTalk.R
import kz.prilano.VTalk.Tabs
import kz.prilano.VTalk.activity.chat.model.ListPosSave
import kz.prilano.VTalk.activity.chat.model.ListPosScroll
import kz.prilano.VTalk.activity.chatmvp.audio.AudioPlayerEx
import kz.prilano.VTalk.api.Preferences
import kz.prilano.VTalk.core.ChatContactItem
import kz.prilano.VTalk.core.ChatItem
import kz.prilano.VTalk.core.ChatItemCompress
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.core.EndlessScrollListener
import kz.prilano.VTalk.core.Events.ConnectionStatusAddListenerEvent
import kz.prilano.VTalk.core.Events.ConnectionStatusEvent
import kz.prilano.VTalk.core.Events.ConnectionStatusRemoveListenerEvent
import kz.prilano.VTalk.core.Events.FileCompressEvent
import kz.prilano.VTalk.core.Events.FileStatusEvent
import kz.prilano.VTalk.core.Events.GroupModifyEvent
import kz.prilano.VTalk.core.Events.UserRefreshedEvent
import kz.prilano.VTalk.core.PhoneBook
import kz.prilano.VTalk.repo.ActionSendRepo
import kz.prilano.VTalk.repo.ContactManager
import kz.prilano.VTalk.repo.isGroup
import kz.prilano.VTalk.repo.share
import kz.prilano.VTalk.service.ServiceExecutor
import kz.prilano.VTalk.utils.equalsToFirst
import kz.prilano.VTalk.utils.postEvent
import kz.prilano.VTalk.utils.registerEventBus
import kz.prilano.VTalk.utils.unregisterEventBus
import kz.prilano.VTalk.utils.Utils
import kz.prilano.call.base.AbstractPresenter
import kz.prilano.call.base.BaseView
import kz.prilano.call.call.getSdkVersion
import kz.prilano.call.utils.logd

import org.jetbrains.anko.async
import org.jivesoftware.smackx.chatstates.ChatState

class ChatPresenterImpl(kodein: Kodein) : AbstractPresenter(), ChatPresenter {

  /**
   * These three are not private, unlike the other collaborators; the task objects created below
   * are handed this presenter.
   */
  val messageRepo: MessageRepo = kodein.instance()
  val contactManager: ContactManager = kodein.instance()
  val contextUtils: ContextUtils = kodein.instance()
  private val resApi: ResApi = kodein.instance()
  private val fileManager: FileManager = kodein.instance()
  private val notificationApi: NotificationApi = kodein.instance()
  private val preferences: Preferences = kodein.instance()
  private val phoneBook: PhoneBook = kodein.instance()
  private val clipboardManagerApi: ClipboardManagerApi = kodein.instance()
  private val serviceExecutor: ServiceExecutor = kodein.instance()
  private val actionSendRepo: ActionSendRepo = kodein.instance()
  private val audioPlayerEx: AudioPlayerEx = kodein.instance()

  /**
   * Nullable so destroy can detach the screen; setView throws ClassCastException if the given view
   * is not a ChatPresenter.View.
   */
  internal var view: ChatPresenter.View? = null
  override fun setView(view: BaseView) {
    this.view = view as ChatPresenter.View
  }

  /**
   * Becomes true only at the very end of firstInit, so isInit stays false if the contact lookup
   * there throws.
   */
  private var mIsInit: Boolean = false
  /**
   * lateinit: reading it before firstInit throws UninitializedPropertyAccessException.
   */
  lateinit internal var user: String
  internal lateinit var contactItem: ContactItem
  internal var startChatId: Long? = null
  private var fromNotif: Boolean = false
  /**
   * Set to true whenever loadItems or a scroll request starts a background task; while it is true,
   * onScrollPrev and onScrollNext start nothing.
   */
  internal var scrollLock: Boolean = false
  /**
   * Last chat state sent for this chat, or null before the first one; sendChatState uses it to
   * drop repeats.
   */
  private var currentChatState: ChatState? = null

  /**
   * Both are created in create(); until then the ?. calls in textChanged and pause do nothing.
   */
  private var composingHandler: Handler? = null
  private var composingRunnable: Runnable? = null

  override fun destroy() {
    view = null
  }

  /**
   * Must run before create: it fixes the chat partner and prepares the repository for that user.
   * The !! throws NullPointerException if the contact manager has no item for the user.
   */
  override fun firstInit(user: String, startChatId: Long?, fromNotif: Boolean) {
    this.user = user
    this.startChatId = startChatId
    this.fromNotif = fromNotif

    contactItem = contactManager.getContactItem(user)!!

    // Only chats opened from a notification update the contact's conversation value.
    if (fromNotif) {
      contactManager.setContactConversation(user, 2)
    }
    messageRepo.init(user)
    mIsInit = true
  }

  /**
   * The saved position comes from the "pos" key written by saveInstanceState. Pending resends run
   * in the load completion callback, so they are sent only after the list has been loaded.
   */
  override fun create(savedState: Bundle?) {
    view?.setToolbar(contactItem, contactManager.getmMemoryCache())

    val savePos = savedState?.getSerializable("pos") as ListPosSave?
    loadItems(savePos, onComplete = {
      initResend()
    })

    checkReplyMode()
    checkModifyMode()
    // Handler() binds to the looper of the calling thread, so create must run on a thread with a
    // looper; the runnable later reports the active state once typing stops.
    composingHandler = Handler()
    composingRunnable = Runnable { sendChatState(ChatState.active) }
  }

  /**
   * Resend items are consumed only when they were meant for this chat. Items meant for a different
   * user stay in actionSendRepo untouched.
   */
  private fun initResend() {
    val resendChatItems = actionSendRepo.items
    val resendUser = actionSendRepo.resendUser
    resendUser?.let {
      if (it == user) {
        sendMultiple(resendChatItems)
        actionSendRepo.free()
      }
    }
  }

  /**
   * Sends a batch without confirmation dialogs. Type 12 items are dropped, types 2 to 5 go
   * straight to sendFile with messageId 0 and the compress preference, and all others go through
   * send only if their text is non-empty. Example: [text "hi", type 12, type 3] gives one text
   * send and one sendFile call.
   */
  private fun sendMultiple(sendList: List<ChatItem>) {
    val compress = preferences.compress_files
    sendList.filter {
      it.messageType != 12
    }.forEach {
      when (it.messageType) {
        2, 3, 4, 5 -> {
          val path = fileManager.getFileName(it)
          sendFile(path, compress, 0, it.messageType)
        }
        else -> {
          val text = it.messageText
          if (!text.isNullOrEmpty()) {
            send(it)
          }
        }
      }
    }
  }

  /**
   * Shows progress and locks scrolling before the background load starts; reload is true only when
   * called from fabClicked.
   */
  private fun loadItems(savePos: ListPosSave?, reload: Boolean = false, onComplete: (() -> Unit)? = null) {
    view?.showProgress()
    scrollLock = true
    async(loadItemsTask(savePos, reload, onComplete))
  }

  private fun loadItemsTask(savePos: ListPosSave?, reload: Boolean, onComplete: (() -> Unit)?) =
      LoadItemsLambda(this, savePos, reload, onComplete)

  /**
   * Types 2 to 5 never send right away except 4: type 2 asks for confirmation, and 3 and 5 open
   * the compress dialog with id 0. Any other type is sent as text. Its callback adds and scrolls
   * when add is set, redraws the returned item when update is set, and always ends reply and
   * modify modes.
   */
  override fun send(chatItem: ChatItem) {
    when (chatItem.messageType) {
      2 -> confirmFileSend(chatItem.messageText, 0, chatItem.messageType)
      3 -> confirmCompressSend(chatItem.messageText, 0, false)
      4 -> sendFile(chatItem.messageText, false, 0, 4)
      5 -> confirmCompressSend(chatItem.messageText, 0, false)
      else -> {
        messageRepo.sendText(chatItem) { add, update, item ->
          if (add) {
            view?.addItem()
            view?.setListToBottom()
          }
          if (update) {
            item?.let {
              view?.updateItem(item)
            }
          }
          view?.endReplyMode()
          view?.endModifyMode()
          // Setting active without calling the server means the delayed composing runnable's later
          // sendChatState(active) is dropped as a repeat.
          currentChatState = ChatState.active
        }
      }
    }
  }

  /**
   * While a load or scroll is running, the request is ignored and loadCallback is not passed on.
   */
  override fun onScrollPrev(loadCallback: EndlessScrollListener.LoadCallback) {
    if (!scrollLock) {
      scrollLock = true
      async(scrollPrevTask(loadCallback))
    }
  }

  override fun onScrollNext(loadCallback: EndlessScrollListener.LoadCallback) {
    if (!scrollLock) {
      scrollLock = true
      async(scrollNextTask(loadCallback))
    }
  }

  private fun scrollPrevTask(loadCallback: EndlessScrollListener.LoadCallback) = OnScrollPrevLambda(this, loadCallback)

  private fun scrollNextTask(loadCallback: EndlessScrollListener.LoadCallback) = OnScrollNextLambda(this, loadCallback)

  override fun scrollNextEof() {
    view?.setFabVisible(false)
  }

  private var photoPath: String? = null

  /**
   * The path is kept so that resultPhoto can find the photo after the camera returns; if
   * attachPhoto never ran, resultPhoto does nothing.
   */
  override fun attachPhoto() {
    photoPath = fileManager.newPhotoPath
    view?.launchCamera(photoPath!!)
  }

  override fun attachVideo() {
    view?.launchVideo(preferences.highVideoQuality)
  }

  override fun attachContact() {
    view?.launchPickContact()
  }

  override fun attachGallery() {
    view?.launchGallery()
  }

  /**
   * The photo is registered with the media scanner, then goes through the compress dialog as a new
   * message (id 0).
   */
  override fun resultPhoto() {
    if (photoPath != null) {
      contextUtils.scanMedia(photoPath!!)
      confirmCompressSend(photoPath!!, 0, false)
    }
  }

  /**
   * A null compress choice counts as no compression; after sending, the shared result items are
   * set to null.
   */
  override fun resultGallery(compress: Boolean?) {
    val resultItems = share.getResultItems()
    for (shareItem in resultItems) {
      sendFile(shareItem.path, compress ?: false, 0, shareItem.type)
    }
    share.setResultItemsNull()
  }

  /**
   * Size is in mebibytes: 3,145,728 bytes gives 3.0, and 524,288 bytes gives 0.5. Anything under
   * 1, including a missing file, where File.length() returns 0, sets the error flag passed to the
   * dialog. The size is formatted into the file_size_confirm string.
   */
  private fun confirmCompressSend(filePath: String, messageId: Long, error: Boolean) {
    val length = File(filePath).length()
    var errorTmp = error
    val size = ((length / 1024.0) / 1024.0)
    if (size < 1) {
      errorTmp = true
    }
    val msg = String.format(resApi.getString(R.string.file_size_confirm), size)
    view?.launchPictureCompress(msg, filePath, messageId, errorTmp)
  }

  private fun confirmFileSend(fileName: String, id: Long, fileType: Int) {
    view?.launchConfirmSendFile(fileName, fileType, id)
  }

  /**
   * Does nothing if path, compress or messageId is null, while fileType may be null
   * (resultCompressFile passes null). messageId 0 means a new message that is appended and
   * scrolled to. Any other id redraws that existing row. Reply and modify modes end whenever the
   * repository was asked to send, even if it returned null.
   */
  private fun sendFile(filePath: String?, compress: Boolean?, messageId: Long?, fileType: Int?) {
    if (filePath != null && compress != null && messageId != null) {
      val length = File(filePath).length()

      val id: Long
      // 100 MB
      if (length > Constants.MAX_FILE_SIZE) {
        view?.errorFileTooBig()
      } else {
        val chatItem = messageRepo.sendFile(filePath, messageId, compress, fileType)
        view?.endReplyMode()
        view?.endModifyMode()
        if (chatItem == null) {
          view?.errorUnknown()
        } else {
          id = messageId

          if (id == 0.toLong()) {
            view?.addItem()
            view?.setListToBottom()
          } else {
            view?.updateItem(chatItem)
          }
        }
      }
    }
  }

  override fun resultConfirmFile(fileName: String?, fileType: Int?, chatId: Long?) {
    // Files confirmed through this dialog are always sent uncompressed.
    if (fileName != null && fileType != null && chatId != null) sendFile(fileName, false, chatId, fileType)
  }

  override fun resultCompressFile(fileName: String?, compress: Boolean?, chatId: Long?) {
    if (fileName != null && compress != null && chatId != null) sendFile(fileName, compress, chatId, null)
  }

  /**
   * Only intents whose "user" extra equals this chat's user are handled, and msg_type values other
   * than 1, 3, 4 and 5 are ignored. Any exception, such as a failed cast of the chatItem extra, is
   * caught and only printed.
   */
  override fun chatReceive(intent: Intent) {
    try {
      val msgType = intent.getIntExtra("msg_type", 0)
      val user = intent.getStringExtra("user")
      if (user != null) {
        if (user == this.user) {
          val packetId = intent.getStringExtra("packetId")
          var chatItem: ChatItem?
          when (msgType) {
            1 -> {
              chatItem = intent.getSerializableExtra("chatItem") as ChatItem
              // The position is read before the item is added, so the list follows the new message
              // only if the user was already at the bottom.
              val started = view?.isListAtBottom()
              if (messageRepo.receiveMessage(chatItem)) {
                view?.addItem()
                if (started == true) {
                  view?.setListToBottom()
                }
              }
            }
            3 -> {
              val chatItemStatus = intent.getIntExtra("msgStatus", 0)
              val text = intent.getStringExtra("msg_text")
              chatItem = messageRepo.updateMessage(packetId, chatItemStatus, text)
              chatItem?.let {
                view?.updateItem(it)
              }
            }
            4 -> {
              messageRepo.markDeleted(packetId) {
                view?.updateItem(it)
              }
            }
            5 -> {
              val text = intent.getStringExtra("msg_text")
              messageRepo.markModify(packetId, text) { view?.updateItem(it) }
            }
          }
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Only contacts with userType 1 get chat states, and each state is sent only when it differs
   * from the last one sent. Example: typing sends composing once; further composing calls are
   * dropped until active or gone is sent.
   */
  private fun sendChatState(chatState: ChatState) {
    if (contactItem.userType == 1) {
      when (chatState) {
        ChatState.active -> if (currentChatState != ChatState.active) sendChatStateImpl(ChatState.active)
        ChatState.composing -> if (currentChatState != ChatState.composing) sendChatStateImpl(ChatState.composing)
        ChatState.gone -> if (currentChatState != ChatState.gone) sendChatStateImpl(ChatState.gone)
        else -> {}
      }
    }
  }

  private fun sendChatStateImpl(chatState: ChatState) {
    // Recorded before the service call, so a repeat is suppressed even if that call fails.
    currentChatState = chatState
    serviceExecutor.sendChatState(user, chatState)
  }

  /**
   * Marks this chat as the open one (pause clears it), marks all messages read and clears its
   * notification. Registering on the event bus is what lets the onEventMainThread handlers below
   * run. Groups request their user list with false, userType 4 with true, and the unsent draft is
   * put back into the input.
   */
  override fun resume() {
    contactManager.chatUser = user
    serviceExecutor.setAllMessagesRead(user)
    notificationApi.cancelNotification(contactItem.id)

    if (contactItem.userType == 1) {
      serviceExecutor.startPingTimer(user)
    }

    registerEventBus(this)
    postEvent(ConnectionStatusAddListenerEvent())
    sendChatState(ChatState.active)

    if (isGroup(contactItem)) {
      serviceExecutor.getUsersFromGroup(user, false)
    } else if (contactItem.userType == 4) {
      serviceExecutor.getUsersFromGroup(user, true)
    }

    view?.setChatText(messageRepo.loadNotSendText())
  }

  /**
   * Mirrors resume. The pending active-state runnable is removed before gone is sent, so a delayed
   * active cannot follow gone. The draft is saved and audio playback ends.
   */
  override fun pause(textToSave: String) {
    contactManager.chatUser = null
    if (contactItem.userType == 1) {
      serviceExecutor.stopPingTimer()
    }
    unregisterEventBus(this)
    postEvent(ConnectionStatusRemoveListenerEvent())
    composingHandler?.removeCallbacks(composingRunnable)
    sendChatState(ChatState.gone)
    messageRepo.saveNotSendText(textToSave)
    audioPlayerEx.exit()
  }

  /**
   * Paths that cannot be resolved are ignored; videos use the same compress dialog as photos.
   */
  override fun resultVideo(uri: Uri) {
    val path = fileManager.uriToString(uri)
    if (path != null) {
      confirmCompressSend(path, 0, false)
      contextUtils.scanMedia(path)
    }
  }

  /**
   * Each picked contact becomes its own type 6 message. Type 6 is outside 2 to 5, so send delivers
   * it as text.
   */
  override fun resultContact(uri: Uri) {
    val contacts = phoneBook.getContactsByUri(uri)
    if (contacts != null) {
      for (contact in contacts) {
        send(ChatItem(contact.toString(), 6))
      }
    }
  }

  /**
   * The item is redrawn right after the repository changes it, so its receive state shows at once.
   */
  private fun startReceiveFile(item: ChatItem) {
    messageRepo.startReceiveFile(item)
    view?.updateItem(item)
  }

  private fun stopReceiveFile(item: ChatItem) {
    messageRepo.stopReceiveFile(item)
    view?.updateItem(item)
  }

  /**
   * Type 6 text is parsed back into a contact for the add-contact screen, and type 8 opens the
   * location view. Other types are handled by messageStatus: 1 starts receiving after file
   * permission, 3 stops receiving, and 4 to 6 open the file if it still exists on disk. Other
   * statuses do nothing.
   */
  override fun chatClick(item: ChatItem) {
    when (item.messageType) {
      6 -> {
        val chatContactItem = ChatContactItem(item.messageText)
        view?.launchAddContact(chatContactItem.name, chatContactItem.phone)
      }
      8 -> view?.launchViewGeopos()
      else ->
        when (item.messageStatus) {
          1 -> view?.getFilePermission { startReceiveFile(item) }
          2 -> {
            // For status 2, a received item is downloaded again; otherwise the send is offered
            // again with the item's own id, so sendFile updates that row instead of adding one.
            if (messageRepo.isReceived(item)) {
              view?.getFilePermission { startReceiveFile(item) }
            } else {
              val fileName = item.messageText
              if (item is ChatItemCompress && item.isCompress) {
                confirmCompressSend(fileName, item.id, false)
              } else {
                confirmFileSend(fileName, item.id, item.messageType)
              }
            }
          }
          3 -> stopReceiveFile(item)
          4, 5, 6 -> {
            val path = fileManager.getFileName(item)
            if (File(path).exists()) {
              if (item.messageType == 3) {
                view?.launchImageViewer(item, contactItem.id)
              } else {
                view?.launchOpenFile(item)
              }
            } else {
              view?.errorFileDeleted()
            }
          }
        }
    }
  }

  override fun actionClearClick() {
    view?.showClearHistoryDialog(clearHistoryCallback)
  }

  /**
   * Built once when the presenter is constructed and reused for every clear-history dialog.
   */
  private val clearHistoryCallback = ActionClearClickLambda(this)

  override fun actionInfoClick() {
    // The info screen offers adding the contact for every userType except 1.
    val isAddContact = contactItem.userType != 1
    view?.launchInfo(isAddContact, user)
  }

  override fun actionReceivedFilesClick() {
    view?.launchReceivedFiles(Utils.getFilePath(user))
  }

  override fun actionSendFileClick() {
    view?.launchAttachFile()
  }

  /**
   * The menu title shows the action that undoes the new state, and the new state is saved under
   * the contact's id.
   */
  override fun actionSilentClick(item: MenuItem) {
    var isSilent = contactItem.isSilent

    isSilent = !isSilent

    if (isSilent) {
      item.setTitle(R.string.enable_sound)
    } else {
      item.setTitle(R.string.silent)
    }

    contactItem.isSilent = isSilent
    contactManager.setSilent(contactItem.id, isSilent)
  }

  /**
   * Connectivity is checked before the audio permission request; the call starts only from the
   * permission callback.
   */
  override fun actionCallClick() {
    if (!contextUtils.isConnected()) {
      view?.showNoInternet()
    } else {
      view?.getAudioPermission { view?.launchCall(user) }
    }
  }

  /**
   * A multi-item ClipData takes precedence over uri. Each entry is resolved to a path,
   * unresolvable ones are dropped, and the rest are sent as type 2 through sendMultiple without
   * confirmation. A single uri goes through the confirm dialog as a new message.
   */
  override fun resultFile(uri: Uri?, clipData: ClipData?) {
    if (clipData != null) {
      (0 until clipData.itemCount).map { clipData.getItemAt(it) }.mapNotNull { fileManager.uriToString(it.uri) }.map { ChatItem(it, 2) }.run {
        sendMultiple(this)
      }
    } else if (uri != null) {
      val path = fileManager.uriToString(uri)
      if (path != null) {
        confirmFileSend(path, 0, 2)
      }
    }
  }

  /**
   * Visibility is only turned off here: userTypes 2, 3 and 5 lose call; 4 also loses silent and
   * received files; and below Jelly Bean call is hidden for everyone.
   */
  override fun createOptionsMenu(menu: Menu) {
    val isSilent = contactItem.isSilent
    val title = if (isSilent) {
      resApi.getString(R.string.enable_sound)
    } else {
      resApi.getString(R.string.silent)
    }

    val silentItem = menu.findItem(R.id.action_silent)
    silentItem.title = title

    when (contactItem.userType) {
      2, 5 -> menu.findItem(R.id.call).isVisible = false
      4 -> {
        silentItem.isVisible = false
        menu.findItem(R.id.received_files).isVisible = false
        menu.findItem(R.id.call).isVisible = false
      }
      3 -> menu.findItem(R.id.call).isVisible = false
    }

    if (getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN) {
      menu.findItem(R.id.call).isVisible = false
    }
  }

  /**
   * The action menu keeps the visibility from its last preparation, so every item is reset to
   * visible before the hide rules run.
   */
  private fun setAllMenuVisible(menu: Menu) {
    menu.findItem(R.id.reply).isVisible = true
    menu.findItem(R.id.save).isVisible = true
    menu.findItem(R.id.modify).isVisible = true
    menu.findItem(R.id.del).isVisible = true
    menu.findItem(R.id.copy).isVisible = true
    menu.findItem(R.id.resend).isVisible = true
    menu.findItem(R.id.share).isVisible = true
  }

  /**
   * True as soon as one selected item passes equalsToFirst on statuses 1, 3, 2 or fails it on
   * types 2 to 5. An empty selection gives false, since any() over no items is false.
   */
  private fun shouldHideShareMenu(): Boolean {
    return messageRepo
        .getSelectedItems()
        .any { equalsToFirst(it.messageStatus, 1, 3, 2)
            || !equalsToFirst(it.messageType, 2, 3, 4, 5) }
  }

  /**
   * True when one selected item fails equalsToFirst on types 3 and 5, or passes it on statuses 1,
   * 2 and 3.
   */
  private fun shouldHideSaveMenu(): Boolean {
    return messageRepo
        .getSelectedItems()
        .any { !equalsToFirst(it.messageType, 3, 5)
            || equalsToFirst(it.messageStatus, 1, 2, 3) }
  }

  /**
   * && binds tighter than ||: status 1 or 3 hides resend for any type, while status 2 hides it
   * only for types 2 to 5.
   */
  private fun shouldHideResendMenu(): Boolean {
    return messageRepo
        .getSelectedItems()
        .any { equalsToFirst(it.messageStatus, 1, 3)
            || it.messageStatus == 2 && equalsToFirst(it.messageType, 2, 3, 4, 5) }
  }

  /**
   * With no selection, every item stays visible. A multiple selection always drops reply and
   * modify. A single selection returns early, with everything visible, if the repository yields no
   * item.
   */
  override fun onPrepareActionMode(menu: Menu) {
    setAllMenuVisible(menu)

    val selectedCount = messageRepo.getSelectedCount()

    if (selectedCount > 1) {
      menu.findItem(R.id.reply).isVisible = false
      menu.findItem(R.id.modify).isVisible = false

      if (shouldHideShareMenu()) {
        menu.findItem(R.id.share).isVisible = false
      }
      if (shouldHideSaveMenu()) {
        menu.findItem(R.id.save).isVisible = false
      }
      if (shouldHideResendMenu()) {
        menu.findItem(R.id.resend).isVisible = false
      }
    } else if (selectedCount == 1) {
      val chatItem = messageRepo.getSelectedItem() ?: return

      if (shouldHideSaveMenu()) {
        menu.findItem(R.id.save).isVisible = false
      }

      if (shouldHideResendMenu()) {
        menu.findItem(R.id.resend).isVisible = false
      }

      if (shouldHideShareMenu()) {
        menu.findItem(R.id.share).isVisible = false
      }

      // Only types passing equalsToFirst on 1 and 13 can be modified or copied.
      if (!equalsToFirst(chatItem.messageType, 1, 13)) {
        menu.findItem(R.id.modify).isVisible = false
        menu.findItem(R.id.copy).isVisible = false
      }

      // Modify also needs the message to come from the connected user and to be no older than
      // MODIFY_MESSAGE_TIMEOUT, measured in Utils.getUnixTime units. Example: with a timeout of
      // 60, a message dated 61 units ago hides modify.
      if (contactManager.connectionUserId != chatItem.contactFromId ||
          Utils.getUnixTime() - chatItem.messageDate > Constants.MODIFY_MESSAGE_TIMEOUT) {
        menu.findItem(R.id.modify).isVisible = false
      }

      if (chatItem.messageType == 12) {
        menu.findItem(R.id.resend).isVisible = false
      }
    }
  }

  /**
   * Leaving action mode always clears the selection and redraws the whole list.
   */
  override fun onDestroyActionMode() {
    messageRepo.deselectAll()
    view?.updateAll()
  }

  /**
   * Closes action mode only once nothing is selected any more.
   */
  override fun finishActionMode() {
    if (messageRepo.getSelectedCount() == 0) {
      view?.finishActionMode()
    }
  }

  /**
   * The second value of each returned pair is the list position passed to deleteItem, applied in
   * the order the repository returns them.
   */
  override fun delSelected() {
    messageRepo.delSelectedItems().forEach {
      val position = it.second
      view?.deleteItem(position)
    }
    view?.finishActionMode()
  }

  /**
   * The clipboard and toast are used only when at least one message text was copied; action mode
   * ends either way.
   */
  override fun copySelected() {
    val (text, count) = messageRepo.copySelectedText()
    if (count > 0) {
      view?.showMessageCopyToast(count)
      clipboardManagerApi.copy(text)
    }
    view?.finishActionMode()
  }

  override fun sendSelected() {
    messageRepo.resendSelected()
    view?.launchResend()
  }

  /**
   * Shows a reply already stored in the repository, for example after the screen is recreated.
   */
  private fun checkReplyMode() {
    val item = messageRepo.replyItem
    if (item != null) {
      view?.replySelected(item)
    }
  }

  private fun checkModifyMode() {
    val item = messageRepo.modifyItem
    if (item != null) {
      view?.replyModified(item)
    }
  }

  /**
   * Reply and modify are mutually exclusive: choosing reply ends an active modify first, and
   * modifySelected does the reverse.
   */
  override fun replySelected() {
    messageRepo.saveSelectedReplyItem()

    if (messageRepo.isModifyMode()) {
      messageRepo.endModifyMode()
      view?.endModifyMode()
    }

    checkReplyMode()
    view?.finishActionMode()
  }

  override fun modifySelected() {
    messageRepo.saveSelectedModifyItem()

    if (messageRepo.isReplyMode()) {
      messageRepo.endReplyMode()
      view?.endReplyMode()
    }

    checkModifyMode()
    view?.finishActionMode()
  }

  /**
   * Saving runs in a background task object that is handed this presenter.
   */
  override fun saveSelected() {
    async(saveSelectedTask())
  }

  private fun saveSelectedTask() = SaveSelectedLambda(this)

  override fun shareSelected() {
    val items = messageRepo.getSelectedItems()
    view?.launchShare(items)
  }

  override fun endReplyMode() {
    messageRepo.endReplyMode()
    view?.endReplyMode()
  }

  override fun gotoReplyMessage() {
    val replyPos = messageRepo.getReplyPos()
    view?.scrollListToPos(ListPosScroll(replyPos))
  }

  /**
   * The list scrolls to whatever position the repository finds for the replied-to id.
   */
  override fun replyChatItemClick(item: ChatItem) {
    val replyId = item.replyId
    val pos = messageRepo.getItemPos(replyId)
    view?.scrollListToPos(ListPosScroll(pos))
  }

  override fun groupAvatarClick(item: ChatItem) {
    val chatContactItem = contactManager.getUser(item.groupUserId)
    view?.launchInfo(false, chatContactItem)
  }

  /**
   * Nothing is saved when the list is at the bottom, so create then loads without a saved
   * position. The item id is stored rather than the index, and a position with no item id saves
   * nothing.
   */
  override fun saveInstanceState(outState: Bundle, listPos: ListPosScroll, isListAtBottom: Boolean) {
    if (isListAtBottom) return

    val itemId = messageRepo.getItemId(listPos.pos)
    if (itemId != null) {
      outState.putSerializable("pos", ListPosSave(itemId, listPos.offset))
    }
  }

  /**
   * Only userType 1 contacts show presence. Success shows online only while the peer's chat state
   * is inactive, so a typing status is not overwritten. Failure resets the state to inactive and
   * shows the last activity, or offline when lastActivity is missing (-1) or not above 0.
   */
  override fun userStatusReceive(intent: Intent) {
    if (contactItem.userType == 1) {
      val succ = intent.getBooleanExtra("succ", false)
      if (succ) {
        if (userChatState == ChatState.inactive) {
          view?.setUserStatus(resApi.getString(R.string.online))
        }
      } else {
        userChatState = ChatState.inactive
        val lastActivity = intent.getLongExtra("lastActivity", -1)
        if (lastActivity > 0) {
          view?.setUserStatus(resApi.getString(R.string.was) + " " + resApi.getLastActivityDateString(lastActivity))
        } else {
          view?.setUserStatus(resApi.getString(R.string.offline))
        }
      }
    }
  }

  /**
   * These handlers receive events only between registerEventBus in resume and unregisterEventBus
   * in pause.
   */
  fun onEventMainThread(event: ConnectionStatusEvent) {
    view?.setNoConnectionVisible(!event.isConnected)
  }

  /**
   * File events for other chats are ignored; the row is redrawn only if the repository returns an
   * updated item.
   */
  fun onEventMainThread(event: FileStatusEvent) {
    logd("FileStatusEvent")
    val user = event.user
    if (user != this.user) return

    messageRepo.updateFileStatus(event.chatId, event.status, event.readDate)?.let {
      view?.updateItem(it)
    }
  }

  fun onEventMainThread(event: FileCompressEvent) {
    logd("FileCompressEvent")
    val user = event.user
    if (user != this.user) return

    messageRepo.updateFileCompress(event.chatId, event.path)?.let {
      view?.updateItem(it)
    }
  }

  /**
   * Group and user refresh events only redraw the toolbar, using the contactItem set in firstInit.
   */
  fun onEventMainThread(event: GroupModifyEvent) {
    logd("GroupModifyEvent")
    val user = event.user
    if (user != this.user) return
    view?.setToolbar(contactItem, contactManager.getmMemoryCache())
  }

  fun onEventMainThread(event: UserRefreshedEvent) {
    logd("UserRefreshedEvent")
    val user = event.user
    if (user != this.user) return
    view?.setToolbar(contactItem, contactManager.getmMemoryCache())
  }

  /**
   * Peer chat state, starting as inactive; it is set by userChatStateReceive and reset by a failed
   * status check.
   */
  private var userChatState = ChatState.inactive

  /**
   * Composing shows typing, active and gone both show online, and any other state leaves the
   * status text unchanged.
   */
  override fun userChatStateReceive(intent: Intent) {
    val from = intent.getStringExtra("user")
    if (user == from) {
      if (contactItem.userType == 1) {
        userChatState = intent.getSerializableExtra("chatState") as ChatState
        when (userChatState) {
          ChatState.composing -> view?.setUserStatus(resApi.getString(R.string.typing))
          ChatState.active -> view?.setUserStatus(resApi.getString(R.string.online))
          ChatState.gone -> view?.setUserStatus(resApi.getString(R.string.online))
          else -> {}
        }
      }
    }
  }

  /**
   * Only task 29 is handled, and only when share.users is set. The count is appended straight
   * after the subtitle string. For userType 4, one is subtracted from a non-empty list: 5 users
   * show 4, while 0 stays 0.
   */
  override fun groupUsersReceive(intent: Intent) {
    val task = intent.getIntExtra("task", 0)
    when (task) {
      29 -> {
        if (share.users != null) {
          if (contactItem.userType == 4) {
            val size = share.users!!.size

            view?.setUserStatus(resApi.getString(R.string.chat_group_subtitle) + if (size > 0) size - 1 else size)
          } else {
            view?.setUserStatus(resApi.getString(R.string.chat_group_subtitle) + share.users!!.size)
          }
        }
      }
    }
  }

  /**
   * Time of the last composing report; starting at 0 makes the first keystroke always report.
   */
  private var startTime = 0L

  /**
   * Composing is reported at most once per 1500 getUnixTime units. Each change also pushes the
   * active-state runnable back to 2000 ms, so active is reported only after 2000 ms with no
   * changes.
   */
  override fun textChanged() {
    val current = Utils.getUnixTime()
    if (current - startTime > 1500) {
      sendChatState(ChatState.composing)
      startTime = current
    }
    composingHandler?.removeCallbacks(composingRunnable)
    composingHandler?.postDelayed(composingRunnable, 2000)
  }

  /**
   * Reloads without a saved position, with reload set.
   */
  override fun fabClicked() {
    loadItems(null, true)
  }

  /**
   * Returns true when back was consumed: the first press ends reply mode, otherwise modify mode.
   * In all other cases it returns false. If the chat was opened from a notification, it also
   * launches the main screen on the broadcast tab for userType 4, the group tab for groups, or
   * else the conversation tab.
   */
  override fun onBackPressed(): Boolean {
    var interrupt = false
    if (messageRepo.isReplyMode()) {
      messageRepo.endReplyMode()
      view?.endReplyMode()
      interrupt = true
    }

    if (!interrupt) {
      if (messageRepo.isModifyMode()) {
        messageRepo.endModifyMode()
        view?.endModifyMode()
        interrupt = true
      }

      if (!interrupt) {
        if (fromNotif) {
          var tab = Tabs.conversation
          if(isGroup(contactItem)){
            tab = Tabs.group
          }
          if (contactItem.userType == 4) {
            tab=Tabs.broadcast
          }
          view?.launchMain(tab)
        }
      }
    }
    return interrupt
  }

  override fun playPauseClick(item: ChatItem) {
    audioPlayerEx.playPauseClick(item)
  }

  override fun changeProgress(item: ChatItem) {
    audioPlayerEx.changeProgress(item)
  }

  override fun isInit(): Boolean {
    return mIsInit
  }
}
