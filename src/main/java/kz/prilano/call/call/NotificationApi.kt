/*
 * Shows and cancels system notifications, and shows toasts built from a NotifItem. A
 * notification's id comes from the item, so sending the same id again replaces the shown
 * notification. Cancelling by that id removes it.
 */
package kz.prilano.call.call

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Handler
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.widget.Toast
import kotlin.jvm.JvmStatic
import kz.prilano.VTalk.R
import kz.prilano.call.call.model.notification.NotifItem

object NotificationApi {

    /**
     * Fixed notification ids that callers can pass when sending or cancelling.
     */
    val ID_CALL: Int = 1
    val ID_FOREGROUND: Int = 2
    val ID_CALL_MISSED: Int = 3

    @JvmStatic
    fun sendNotification(context: Context, notifItem: NotifItem,
                         silent: Boolean? = false) {
        var notifType = 0
        // Both null and false count as not silent, so only an explicit true drops the sound,
        // lights and vibration defaults.
        if (silent != true) {
            notifType = notifType or
                Notification.DEFAULT_SOUND or
                Notification.DEFAULT_LIGHTS or
                Notification.DEFAULT_VIBRATE
        }

        // A null title or text becomes an empty string rather than being left unset.
        val builder = NotificationCompat.Builder(context)
                .setContentTitle(notifItem.getTitle() ?: "")
                .setContentText(notifItem.getText() ?: "")
                .setAutoCancel(notifItem.getAutoCancel())
                .setDefaults(notifType!!)
        // Uses the app's call icon when the item gives no small icon.
        builder.setSmallIcon(notifItem.getSmallIcon() ?: R.mipmap.call_notif)
        // The category is only set on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setCategory("msg")
        }
        // Actions are only added on API 16 and later, so older devices show the notification
        // without buttons.
        if (Build.VERSION.SDK_INT >= 16) {
            notifItem.getActions()?.forEach { builder.addAction(it) }
        }
        builder.setLargeIcon(notifItem.getLargeIcon())
        notifItem.getPendingIntent()?.let {
            builder.setContentIntent(it)
        }
        // A failure while posting is printed and swallowed, so callers never see it.
        try {
            val notification = NotificationManagerCompat.from(context)
            notification.notify(notifItem.getId(), builder.build())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun sendToast(context: Context, notifItem: NotifItem, handler: Handler) {
        // Builds the toast text from the title and text joined by one space, from whichever one is
        // present, or an empty string if both are null.
        val str = if (notifItem.getTitle() == null) {
            if (notifItem.getText() == null) {
                ""
            } else {
                notifItem.getText()
            }
        } else {
            if (notifItem.getText() == null) notifItem.getTitle() else notifItem.getTitle() + " " + notifItem.getText()
        }
        // The toast is posted to the given handler so it shows on that handler's thread, using the
        // application context.
        handler.post { Toast.makeText(context.getApplicationContext(), str, Toast.LENGTH_LONG).show() }
    }

    @JvmStatic
    fun cancelNotification(context: Context, notifItem: NotifItem) {
        cancelNotification(context, notifItem.getId())
    }

    @JvmStatic
    fun cancelNotification(context: Context, id: Int) {

        val notification = NotificationManagerCompat.from(context)
        notification.cancel(id)
    }
}
