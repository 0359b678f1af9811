/*
 * Turns the accept and reject buttons of a call notification into app actions. The companion
 * builds each button as a broadcast PendingIntent aimed back at this receiver, with the caller in
 * a "user" extra and the intent action telling the two buttons apart. Accept only posts an
 * AcceptCallEvent on the default EventBus. Reject first sends the rejection through the XMPP
 * executor and then posts a DismissCallEvent for the same user.
 */
package kz.prilano.VTalk.call.receiver

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import com.github.salomonbrys.kodein.android.appKodein
import com.github.salomonbrys.kodein.instance
import de.greenrobot.event.EventBus
import kz.prilano.VTalk.R
import kz.prilano.VTalk.call.model.event.AcceptCallEvent
import kz.prilano.call.call.model.event.DismissCallEvent
import kz.prilano.call.service.xmpp.XmppServiceExecutor

class CallNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            // A broadcast without the "user" extra is dropped with no effect.
            val user = it.getStringExtra("user") ?: return
            // Throws if the system delivers a null context; the executor is resolved even for
            // accept, which does not use it.
            val kodein = context!!.appKodein()
            val xmppServiceExecutor: XmppServiceExecutor = kodein.instance()
            // Actions other than accept and reject fall through silently.
            when (intent.action) {
                ACTION_ACCEPT -> EventBus.getDefault().post(AcceptCallEvent(user))
                ACTION_REJECT -> {
                    xmppServiceExecutor.callReject(user)
                    EventBus.getDefault().post(DismissCallEvent(user))
                }
            }
        }
    }

    companion object {

        private val ACTION_ACCEPT = "accept"
        private val ACTION_REJECT = "reject"

        fun createAcceptAction(context: Context, user: String): NotificationCompat.Action {
            val acceptIntent = Intent(context, CallNotificationReceiver::class.java)
                .setAction(ACTION_ACCEPT)
            acceptIntent.putExtra("user", user)
            // Both actions use request code 0 but differ by action, so they get separate
            // PendingIntents. With FLAG_UPDATE_CURRENT, a later notification for another user
            // rewrites the "user" extra of the existing one.
            val acceptPendingIntent = PendingIntent.getBroadcast(context, 0, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            return NotificationCompat.Action(
                    R.drawable.ic_call_black_24dp,
                    "Принять",
                    acceptPendingIntent
            )
        }

        fun createRejectAction(context: Context, user: String): NotificationCompat.Action {
            val rejectIntent = Intent(context, CallNotificationReceiver::class.java)
                .setAction(ACTION_REJECT)
            rejectIntent.putExtra("user", user)
            val rejectPendingIntent = PendingIntent.getBroadcast(context, 0, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            return NotificationCompat.Action(
                    R.drawable.ic_call_end_black_24dp,
                    "Отклонить",
                    rejectPendingIntent
            )
        }
    }
}
