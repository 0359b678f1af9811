/*
 * Loads the chat message list in the background and works out where to scroll. It then switches to
 * the UI thread to hand the items to the repository and the view. A non-negative returned id marks
 * a message to show: its list index and the returned offset become the scroll target. Otherwise
 * the list goes to the bottom.
 */
package kz.prilano.VTalk.activity.chatmvp

import kz.prilano.VTalk.activity.chat.model.ListPosSave
import kz.prilano.VTalk.activity.chat.model.ListPosScroll

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LoadItemsLambda(
        private val presenter: ChatPresenterImpl,
        private val savePos: ListPosSave?,
        private val reload: Boolean,
        private val onComplete: (() -> Unit)?
) : Function1<AnkoAsyncContext<ChatPresenterImpl>, Unit> {

    override fun invoke(receiver: AnkoAsyncContext<ChatPresenterImpl>) {
        var scrollPos: ListPosScroll? = null
        val startItems = presenter.messageRepo.getChatList(
                savePos, presenter.startChatId, reload)
        val items = startItems.items
        val chatId = startItems.id
        if (chatId >= 0) {
            val index = items.indexOfFirst { it.id == chatId }
            scrollPos = ListPosScroll(index, startItems.offset)
            // Cleared so later loads do not jump back to the starting message.
            presenter.startChatId = null
        }
        // Read in the background so that action mode resumes when messages are still selected.
        val startActionMode = presenter.messageRepo.getSelectedCount() > 0
        receiver.uiThread {
            presenter.messageRepo.setChatList(startItems, reload)
            with (presenter) {
                view?.setItems(startItems.items)
                view?.hideProgress()
                if (scrollPos == null) {
                    view?.setListToBottom()
                } else {
                    view?.scrollListToPos(scrollPos!!)
                }
                if (startActionMode) {
                    view?.startActionMode()
                }
                // Releases the lock so further scroll-triggered loads can run.
                scrollLock = false
                // The button shows only while the newest message is not yet loaded.
                view?.setFabVisible(!messageRepo.lastMessageLoaded())
                onComplete?.invoke()
            }
        }
    }

}
