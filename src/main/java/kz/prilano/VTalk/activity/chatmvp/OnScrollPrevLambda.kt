/*
 * Fetches the previous page of messages in the background, then on the UI thread prepends them,
 * tells the scroll listener whether more remain, and releases the scroll lock.
 */
package kz.prilano.VTalk.activity.chatmvp

import kz.prilano.VTalk.core.EndlessScrollListener

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class OnScrollPrevLambda(
        private val presenter: ChatPresenterImpl,
        private val loadCallback: EndlessScrollListener.LoadCallback
) : Function1<AnkoAsyncContext<ChatPresenterImpl>, Unit> {

    override fun invoke(receiver: AnkoAsyncContext<ChatPresenterImpl>) {
        val size = presenter.messageRepo.getMessagesPrev()
        receiver.uiThread {
            if (size > 0) {
                presenter.view?.addItemsPrev(size)
                // A page under 30 means the start was reached: for example, 5 items finishes with
                // true and 30 with false.
                if (size < 30) {
                    loadCallback.finish(true)
                } else {
                    loadCallback.finish(false)
                }
            } else {
                loadCallback.finish(true)
            }
            presenter.scrollLock = false
        }
    }

}
