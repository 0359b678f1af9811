/*
 * Saves the selected files in the background and hands each value from the save callback to a
 * media scan. It then reports on the UI thread that the files went to the gallery.
 */
package kz.prilano.VTalk.activity.chatmvp

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class SaveSelectedLambda(
        private val presenter: ChatPresenterImpl
) : Function1<AnkoAsyncContext<ChatPresenterImpl>, Unit> {

    override fun invoke(receiver: AnkoAsyncContext<ChatPresenterImpl>) {
        presenter.messageRepo.saveSelectedFiles {
            presenter.contextUtils.scanMedia(it)
        }
        receiver.uiThread {
            presenter.view?.showSavedToGallery()
        }
    }

}
