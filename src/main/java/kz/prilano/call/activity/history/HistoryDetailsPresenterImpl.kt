/*
 * Presents one user's call history. create subscribes to the event bus, looks up the contact (or
 * an empty one) and pushes history items and formatted contact data to the view. setView must come
 * before create for that data to be shown. save needs create first, because contactItem is
 * lateinit and is set only in refreshItems. destroy detaches the view and unsubscribes.
 */
package kz.prilano.call.activity.history

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.instance

import kz.prilano.VTalk.call.repo.HistoryRepo
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.repo.ContactManager
import kz.prilano.VTalk.utils.registerEventBus
import kz.prilano.VTalk.utils.unregisterEventBus
import kz.prilano.call.base.AbstractPresenter
import kz.prilano.call.base.BaseView
import kz.prilano.call.model.events.RefreshHistoryEvent
import kz.prilano.call.utils.PhoneUtils

class HistoryDetailsPresenterImpl(kodein: Kodein) : AbstractPresenter(), HistoryDetailsPresenter {

    private val contactManager: ContactManager = kodein.instance()
    private val historyRepo: HistoryRepo = kodein.instance()

    private var user = ""
    private var view: HistoryDetailsPresenter.View? = null
    private lateinit var contactItem: ContactItem

    override fun setView(view: BaseView) {
        // This cast is unchecked; a view of any other type throws ClassCastException.
        this.view = view as HistoryDetailsPresenter.View
    }

    override fun destroy() {
        this.view = null
        unregisterEventBus(this)
    }

    override fun create(user: String) {
        registerEventBus(this)
        this.user = user
        refreshItems()
    }

    private fun refreshItems() {
        contactItem = contactManager.getContactItemOrEmpty(user)
        view?.setHistoryItems(historyRepo.getHistoryDetailsItems(user))
        view?.setContactData(contactItem.name, PhoneUtils.formatPhone(contactItem.phoneNumber), contactItem)
    }

    override fun save() {
        view?.launchSaveContact(contactItem.phoneNumber)
    }

    override fun prepareMenu() {
        view?.hideSaveMenu()
    }


    fun onEventMainThread(event: RefreshHistoryEvent) {
        // Reloads by contactItem.user rather than the stored user string, and refreshes only the
        // item list, not the contact data.
        view?.setHistoryItems(historyRepo.getHistoryDetailsItems(contactItem.user))
    }
}
