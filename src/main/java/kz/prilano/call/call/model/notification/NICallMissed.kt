/*
 * Describes the missed-calls notification: fixed text under the app name, a missed-call small
 * icon, and no actions. Tapping it opens HistoryActivity and dismisses it.
 */
package kz.prilano.call.call.model.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.support.v4.app.NotificationCompat

import kz.prilano.VTalk.R
import kz.prilano.VTalk.call.activity.HistoryActivity
import kz.prilano.call.call.NotificationApi

class NICallMissed(private val context: Context) : NotifItem {

    override fun getText(): String? = "У вас есть пропущенные вызовы"

    override fun getTitle(): String? = context.resources.getString(R.string.app_name_main)

    override fun getPendingIntent(): PendingIntent? {
        val intent = Intent(context, HistoryActivity::class.java)
        // Uses the notification id as the request code, not 0, so this PendingIntent stays apart
        // from the call items' launch intent.
        return PendingIntent.getActivity(context, getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun getId(): Int = NotificationApi.ID_CALL_MISSED

    override fun getActions(): List<NotificationCompat.Action>? = null

    /**
     * True makes NotificationCompat remove the notification once it is tapped.
     */
    override fun getAutoCancel(): Boolean = true

    override fun getLargeIcon(): Bitmap? = null

    override fun getSmallIcon(): Int? = R.mipmap.call_notif_missed
}
