package kz.prilano.VTalk.activity.main

import com.github.salomonbrys.kodein.Kodein
import com.github.salomonbrys.kodein.bind
import com.github.salomonbrys.kodein.singleton
import android.content.Intent
import com.github.salomonbrys.kodein.instance
import com.github.salomonbrys.kodein.lazy
import de.greenrobot.event.EventBus
import kz.prilano.VTalk.MergedTabsToggle
import kz.prilano.VTalk.R
import kz.prilano.VTalk.Tabs
import kz.prilano.VTalk.api.Preferences
import kz.prilano.VTalk.api.database.DataHelper
import kz.prilano.VTalk.core.Events.ConnectionConflictEvent
import kz.prilano.VTalk.core.Events.ConnectionStatusAddListenerEvent
import kz.prilano.VTalk.core.Events.ConnectionStatusEvent
import kz.prilano.VTalk.core.Events.ConnectionStatusRemoveListenerEvent
import kz.prilano.VTalk.repo.ActionSendRepo
import kz.prilano.VTalk.repo.share
import kz.prilano.VTalk.service.ServiceExecutor
import kz.prilano.VTalk.utils.postEvent
import kz.prilano.call.base.AbstractPresenter

/**
 * Singleton binding: every MainPresenter lookup shares one MainPresenterImpl built from this
 * kodein.
 */
val mainPresenterModule = Kodein.Module {
    bind<MainPresenter>() with singleton { MainPresenterImpl(kodein) }
}

/**
 * Presenter of the main screen. It is a singleton, so each new MainActivity sets itself as view;
 * every view call is null-safe.
 */
class MainPresenterImpl(kodein: Kodein) : AbstractPresenter(), MainPresenter {

    private val preferences: Preferences = kodein.instance()
    private val dataHelper: DataHelper = kodein.instance()
    // Built on first use: a start that hands on to registration needs neither, and the repo would
    // make the contact manager before there is a login to make it for.
    private val actionSendRepo: ActionSendRepo by kodein.lazy.instance()
    private val serviceExecutor: ServiceExecutor by kodein.lazy.instance()

    override var view: MainPresenter.View? = null

    /**
     * Merged tabs show groups and broadcasts among the conversations.
     */
    private val merged: Boolean
        get() = preferences.mergedTabs == MergedTabsToggle.on

    override fun createInterrupt(intent: Intent): Boolean {
        // Set by MainActivity.restartApp after a language or theme change, or after registration.
        if (intent.getBooleanExtra("restart", false)) {
            view?.restartApp()
            return true
        }
        if (!preferences.registered) {
            view?.launchRegistration()
            return true
        }
        return false
    }

    override fun create(intent: Intent, fromNewIntent: Boolean) {
        if (fromNewIntent && createInterrupt(intent)) return
        serviceExecutor.login()
        setItems()

        // Share intents (SEND, SEND_MULTIPLE) fill the resend list; a direct share target or a
        // message notification also names the chat to open.
        actionSendRepo.init(intent)
        val user = intent.getStringExtra("user") ?: return
        val isShare = intent.action == Intent.ACTION_SEND || intent.action == Intent.ACTION_SEND_MULTIPLE
        if (isShare && !actionSendRepo.isEmpty()) {
            actionSendRepo.resendUser = user
            view?.launchChat(user)
        } else if (intent.getBooleanExtra("from_notification", false)) {
            view?.launchChat(user)
        }
    }

    private fun setItems() {
        if (merged) {
            view?.setItems(listOf(Tabs.conversation, Tabs.contact, Tabs.news), R.layout.main_tab)
        } else {
            // Five tabs are too narrow for captions alone, so their tabs carry icons.
            view?.setItems(Tabs.values().toList(), R.layout.main_tab_icon)
        }
    }

    override fun resume() {
        // Sticky, so a conflict that happened while the screen was away still shows its dialog.
        EventBus.getDefault().registerSticky(this)
        // Sticky too: at a cold start XMPPService is created only after this resume.
        EventBus.getDefault().postSticky(ConnectionStatusAddListenerEvent())

        // Set by the settings screen when the merged tabs option changes.
        if (share.reloadTabs) {
            share.reloadTabs = false
            setItems()
        }
        refreshCounter(Tabs.conversation)
        refreshCounter(Tabs.group)

        if (actionSendRepo.isEmpty()) view?.hideResendPanel() else view?.showResendPanel()
    }

    override fun pause() {
        EventBus.getDefault().unregister(this)
        EventBus.getDefault().removeStickyEvent(ConnectionStatusAddListenerEvent::class.java)
        postEvent(ConnectionStatusRemoveListenerEvent())
    }

    override fun destroy() {
        view = null
    }

    /**
     * Back first cancels a pending resend.
     */
    override fun onBackPressInterrupt(): Boolean {
        if (actionSendRepo.isEmpty()) return false
        closeResend()
        return true
    }

    override fun closeResend() {
        actionSendRepo.free()
        view?.hideResendPanel()
    }

    /**
     * A contact was added to the phone book: matching it with the server's users needs a new scan.
     */
    override fun resultAddContact() {
        serviceExecutor.scanBook()
    }

    override fun refreshCounter(tab: Tabs) {
        when {
            merged -> view?.setCounterConversation(dataHelper.getConversationUnreadCount() + dataHelper.getGroupUnreadCount())
            tab == Tabs.conversation -> view?.setCounterConversation(dataHelper.getConversationUnreadCount())
            tab == Tabs.group -> view?.setCounterGroup(dataHelper.getGroupUnreadCount())
        }
    }

    fun onEventMainThread(event: ConnectionStatusEvent) {
        view?.setNoConnectionVisible(!event.isConnected)
    }

    fun onEventMainThread(event: ConnectionConflictEvent) {
        view?.showConflictDialog()
    }
}
