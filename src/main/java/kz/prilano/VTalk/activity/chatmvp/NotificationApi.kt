package kz.prilano.VTalk.activity.chatmvp

import android.content.Context
import android.support.v4.app.NotificationManagerCompat

/**
 * Chat message notifications are posted with the contact id as notification id, so that id
 * cancels them.
 */
class NotificationApi(private val context: Context) {
	fun cancelNotification(id: Int) {
		NotificationManagerCompat.from(context).cancel(id)
	}
}
