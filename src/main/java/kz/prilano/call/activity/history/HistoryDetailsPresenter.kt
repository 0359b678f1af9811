/*
 * Contract between a call history details screen and its presenter: the presenter is created with
 * a user, then pushes history items and contact data to the view.
 */
package kz.prilano.call.activity.history

import kz.prilano.VTalk.core.ContactItem
import kz.prilano.call.base.BasePresenter
import kz.prilano.call.base.BaseView
import kz.prilano.call.model.HistoryItem

interface HistoryDetailsPresenter : BasePresenter {

    fun create(user: String)
    fun save()
    fun prepareMenu()

    interface View : BaseView {
        fun setHistoryItems(items: List<HistoryItem>)
        fun setContactData(name: String, phone: String, contactItem: ContactItem)
        fun hideSaveMenu()
        fun launchSaveContact(number: String)

    }
}
