/*
 * Clears the current contact's chat history, then on completion resets the user's last chat,
 * empties the message repository and redraws the view.
 */
package kz.prilano.VTalk.activity.chatmvp

import android.content.Context

import kz.prilano.VTalk.core.TaskListener
import kz.prilano.VTalk.utils.Utils

class ActionClearClickLambda(
        private val presenter: ChatPresenterImpl
) : Function1<Context, Unit> {

    override fun invoke(context: Context) {
        Utils.clearHistory(context, presenter.contactItem, object : TaskListener {
            override fun onTaskComplete() {
                with (presenter) {
                    contactManager.setUserLastChat(user, null)
                    messageRepo.clearHistory()
                    view?.updateAll()
                }
            }
        })
    }

}
