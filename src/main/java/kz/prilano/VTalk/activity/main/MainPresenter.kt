package kz.prilano.VTalk.activity.main

import android.content.Intent

import kz.prilano.VTalk.Tabs
import kz.prilano.call.base.BaseView

/**
 * Contract between the main tabbed screen and its presenter: View lists what the presenter drives,
 * the outer members are calls coming from the view.
 */
interface MainPresenter {
    var view: View?

    /**
     * True when the screen must not be built, because the user was sent elsewhere (registration,
     * restart).
     */
    fun createInterrupt(intent: Intent): Boolean
    fun create(intent: Intent, fromNewIntent: Boolean)
    fun resume()
    fun pause()
    fun destroy()
    fun onBackPressInterrupt(): Boolean
    fun closeResend()
    fun resultAddContact()
    fun refreshCounter(tab: Tabs)

    interface View : BaseView {
        /**
         * tabView is the layout of one tab of the strip.
         */
        fun setItems(items: List<Tabs>, tabView: Int)
        fun setCounterConversation(count: Int)
        fun setCounterGroup(count: Int)
        fun setNoConnectionVisible(visible: Boolean)
        fun showConflictDialog()
        fun showResendPanel()
        fun hideResendPanel()
        fun launchRegistration()
        fun launchChat(user: String)
        fun restartApp()
    }
}
