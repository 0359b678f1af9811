/*
 * Routes call signalling between the network, the XMPP service, call history and the UI. Outgoing
 * calls start in startCall, which asks the XMPP service to send the call request. Incoming
 * CallMessage objects arrive through receiveCallMessage, which branches on the message type and
 * posts UI events, updates history and shows notifications. The receiveCallState, sendCallState
 * and callInProgress fields are shared state, and historyRepo.currentHistoryItem is the item that
 * updateHistoryItem acts on. Because of that, a call's history item has to be added before any
 * accept or reject is written to it.
 */
package kz.prilano.call.call

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.widget.Toast

import java.util.UUID

import kz.prilano.VTalk.CallAction
import kz.prilano.VTalk.CallDirection
import kz.prilano.VTalk.CallMessageType
import kz.prilano.VTalk.ReceiveCallState
import kz.prilano.VTalk.SendCallState
import kz.prilano.VTalk.base.BaseActivity
import kz.prilano.VTalk.base.permissions.PermHelper
import kz.prilano.VTalk.call.activity.ReceiveCallActivity
import kz.prilano.VTalk.call.activity.SendCallActivity
import kz.prilano.VTalk.call.model.event.AcceptCallEvent
import kz.prilano.VTalk.call.model.event.PongCallEvent
import kz.prilano.VTalk.call.repo.HistoryRepo
import kz.prilano.VTalk.utils.postEvent
import kz.prilano.VTalk.utils.postEventDelayed
import kz.prilano.call.call.model.CallMessage
import kz.prilano.call.call.model.CallMissedItem
import kz.prilano.call.call.model.event.DismissCallEvent
import kz.prilano.call.call.model.event.ReceiveCallEvent
import kz.prilano.call.call.model.notification.NICallMissed
import kz.prilano.call.model.events.RefreshHistoryEvent
import kz.prilano.call.repository.NetRepo
import kz.prilano.call.service.xmpp.XmppServiceExecutor
import kz.prilano.call.utils.JsonParser
import kz.prilano.call.utils.doInWakeLock
import kz.prilano.call.utils.logd
import kz.prilano.call.utils.logw

import org.jetbrains.anko.async

class CallManager(
        private val context: Context,
        private val historyRepo: HistoryRepo,
        private val xmppServiceExecutor: XmppServiceExecutor,
        private val netRepo: NetRepo
) {

    /**
     * Set to ask when an incoming ask arrives. A reject or busy received while it is still ask
     * turns it into rejectImmediately.
     */
    var receiveCallState = ReceiveCallState.none

    /**
     * Set to sending only after an outgoing call has been launched in startCall.
     */
    var sendCallState = SendCallState.none

    /**
     * Read by onCallReceive. When true, every incoming ask is auto-rejected as busy, even if the
     * phone line itself is idle.
     */
    var callInProgress = false

    /**
     * Runs the missed-call download in the background through async. A null parse result is
     * skipped, and each item's date string is converted with toLong before it is stored. The
     * refresh and the notification fire only when at least one missed call came back.
     */
    fun serviceConnected() {
        // Получить пропущенные звонки
        async {
            val result = netRepo.receiveCallMissed()
            if (result.success) {
                // Пропущенные звонки: сохранить в базу
                val callMissedItems: List<CallMissedItem>? = JsonParser.getCallMissed(result.data)
                callMissedItems?.forEach { historyRepo.addMissedCall(it.user, it.date.toLong()) }
                if (callMissedItems?.isNotEmpty() == true) {
                    // Обновить и отобразить пропущенные звонки в разделе История
                    postEvent(RefreshHistoryEvent())
                    // Отобразить нотификацию о пропущенных звонках
                    NotificationApi.sendNotification(context, NICallMissed(context), false)
                }
            }
        }
    }

    /**
     * Fire-and-forget. A failed send is only logged, and the call is not retried.
     */
    fun sendCallMissed(number: String) {
        logd(this, "sendCallMissed $number")
        async {
            val res = netRepo.sendCallMissed(number)
            if (!res.success) {
                logw(this, "sendCallMissed failed, data ${res.data}")
            }
        }
    }

    /**
     * Signals the accept over XMPP first, then marks the current history item as accepted and asks
     * the history screen to redraw.
     */
    fun callAccept(number: String) {
        xmppServiceExecutor.callAccept(number)
        historyRepo.updateHistoryItem(CallAction.accept)
        postEvent(RefreshHistoryEvent())
    }

    /**
     * The busy flag is passed through to callReject. onCallReceive calls this with busy = true to
     * auto-reject a second call.
     */
    fun callDismiss(number: String, busy: Boolean = false) {
        xmppServiceExecutor.callReject(number, busy)
        historyRepo.updateHistoryItem(CallAction.reject)
        postEvent(RefreshHistoryEvent())
    }

    fun startCall(activity: Activity, user: String) {
        // Without a connection the user sees a toast and nothing is sent or recorded.
        if (!isConnected(activity)) {
            Toast.makeText(activity, "Нет соединения с интернетом", Toast.LENGTH_SHORT).show()
            return
        }
        (activity as BaseActivity).requestPermission(Manifest.permission.RECORD_AUDIO, object : PermHelper(0) {
            override fun resultSuccess() {
                // The room id is a random UUID with its dashes removed, for example
                // 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000.
                val room = UUID.randomUUID().toString().filterNot { it == '-' }
                SendCallActivity.launch(activity, user, room)
                xmppServiceExecutor.callAsk(user, room)

                historyRepo.addHistoryItem(user, CallDirection.outgoing)
                // The refresh is posted 200 ms later instead of immediately.
                postEventDelayed(RefreshHistoryEvent(), 200)

                sendCallState = SendCallState.sending
            }
        })
    }

    fun receiveCallMessage(message: CallMessage) {
        logd(this, "receiveCallMessage $message")
        when (message.type) {
            CallMessageType.ask -> {
                receiveCallState = ReceiveCallState.ask
                postEvent(ReceiveCallEvent(message.from, message.room))
                // Сделать записи в базе и обновить список звонков
                val ongoing = historyRepo.currentHistoryItem
                // The incoming item is added before onCallReceive, so that a busy auto-reject
                // updates this new item rather than the ongoing call's item.
                historyRepo.addHistoryItem(message.from, CallDirection.incoming)
                // Открыть экран входящего звонка или отклонить звонок, если линия занята
                val busy = onCallReceive(ReceiveCallEvent(message.from, message.room))
                // A busy reject is written to the new call's item; the ongoing call's item stays current.
                if (busy) historyRepo.currentHistoryItem = ongoing
                postEvent(RefreshHistoryEvent())
                // Отправить другу сообщение о том, что этот звонок зашел в работу
                if (!busy) {
                    // The pong is sent only for a call that was actually shown. The caller
                    // receives it in the pong branch below as a PongCallEvent.
                    message.async {
                        netRepo.sendCallMessage(CallMessage(CallMessageType.pong, "", message.from, ""))
                    }
                }
            }
            CallMessageType.accept                  -> {
                postEvent(AcceptCallEvent(message.from))
                // Сделать записи в базе и обновить список звонков
                historyRepo.updateHistoryItem(CallAction.accept)
                postEvent(RefreshHistoryEvent())
            }
            CallMessageType.reject                  -> {
                if (receiveCallState == ReceiveCallState.ask) {
                    // Принимающая сторона отклонила звонок сразу - до установки соединения
                    receiveCallState = ReceiveCallState.rejectImmediately
                }
                postEvent(DismissCallEvent(message.from, false))
                // Сделать запись в базе и обновить список звонков
                val callMissed = historyRepo.updateHistoryItem(CallAction.reject)
                if (callMissed) {
                    NotificationApi.sendNotification(context, NICallMissed(context), false)
                }
                postEvent(RefreshHistoryEvent())
            }
            CallMessageType.pong                    -> {
                postEvent(PongCallEvent(message.from))
            }
            // Handled like reject, except that the dismiss event carries busy = true.
            CallMessageType.busy -> {
                if (receiveCallState == ReceiveCallState.ask) {
                    // Принимающая сторона отклонила звонок сразу - до установки соединения
                    receiveCallState = ReceiveCallState.rejectImmediately
                }
                postEvent(DismissCallEvent(message.from, busy = true))
                // Сделать запись в базе и обновить список звонков
                val callMissed = historyRepo.updateHistoryItem(CallAction.reject)
                if (callMissed) {
                    NotificationApi.sendNotification(context, NICallMissed(context), false)
                }
                postEvent(RefreshHistoryEvent())
            }
            else -> {}
        }
    }

    /**
     * Returns null when there is no current history item.
     */
    fun getCurrentNumber(): String? {
        val currentHistoryItem = historyRepo.currentHistoryItem
        return currentHistoryItem?.user
    }
    
    /**
     * The line counts as busy if this app already has a call or the telephony state is not IDLE,
     * that is, ringing or off-hook. The activity is started with FLAG_ACTIVITY_NEW_TASK because it
     * is launched from a plain Context, and the launch happens inside a wake lock. The packetId
     * extra carries event.packetId, which receiveCallMessage builds from message.room.
     */
    private fun onCallReceive(event: ReceiveCallEvent): Boolean {
        val telManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val busy = callInProgress || telManager.callState != TelephonyManager.CALL_STATE_IDLE

        if (!busy) {
            // Открыть экран входящего звонка, если линия свободна
            context.doInWakeLock {
                val activity = Intent(context, ReceiveCallActivity::class.java)
                activity.putExtra("user", event.user)
                activity.putExtra("packetId", event.packetId)
                activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(activity)
            }
        } else {
            // Автоматически отклонить, если уже в работе другой звонок
            callDismiss(event.user, true)
        }
        return busy
    }
    
}
