/*
 * Makes a regular phone call going off-hook end the app call that is in progress. Each broadcast
 * resolves the call manager, history repo and XMPP executor from the app Kodein and builds a
 * call-state listener around them. It then swaps that listener in for the one kept in the
 * companion, so only the latest listener stays registered. When the listener sees off-hook during
 * an app call, it rejects that call over XMPP, dismisses its screens, marks the history item as
 * rejected and asks the history list to refresh.
 */
package kz.prilano.VTalk.call.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance
import kz.prilano.VTalk.CallAction
import kz.prilano.VTalk.call.repo.HistoryRepo
import kz.prilano.VTalk.utils.postEvent
import kz.prilano.call.call.CallManager
import kz.prilano.call.call.model.event.DismissCallEvent
import kz.prilano.call.model.events.RefreshHistoryEvent
import kz.prilano.call.service.xmpp.XmppServiceExecutor
import kz.prilano.call.utils.attachDomain

class PhoneStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val kodein = context.appKodein()
        val callManager: CallManager = kodein.instance()
        val historyRepo: HistoryRepo = kodein.instance()
        val xmppServiceExecutor: XmppServiceExecutor = kodein.instance()

        // A regular phone call going off-hook rejects the ongoing app call
        val phoneListener = object : PhoneStateListener() {

            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                when (state) {
                    TelephonyManager.CALL_STATE_OFFHOOK -> {
                        try {
                            // Nothing happens when no app call is active or its number is unknown.
                            if (callManager.callInProgress) {
                                callManager.getCurrentNumber()?.let { number ->
                                    xmppServiceExecutor.callReject(number, true)
                                    // The history keeps the number without its domain; call screens hold it with the domain.
                                    postEvent(DismissCallEvent(number.attachDomain()))
                                    // Acts on the repo's current item, not on the number; the flag
                                    // this call returns is ignored here.
                                    historyRepo.updateHistoryItem(CallAction.reject)
                                    postEvent(RefreshHistoryEvent())
                                }
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                }
            }
        }
        val telephony: TelephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // A new listener replaces the previously registered one on every broadcast received.
        registeredListener?.let { telephony.listen(it, PhoneStateListener.LISTEN_NONE) }
        registeredListener = phoneListener
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    companion object {
        /**
         * Companion state is shared by all receiver instances in the process, which lets a later
         * broadcast unregister the listener an earlier one added.
         */
        private var registeredListener: PhoneStateListener? = null
    }
}
