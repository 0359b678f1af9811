/*
 * Describes the incoming-call notification with accept and reject actions. The contact is looked
 * up by user for the title, and the user's bitmap is used as the large icon. The tap relaunches
 * the app, and the notification stays until replaced or cancelled because auto-cancel is off.
 */
package kz.prilano.call.call.model.notification

import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.support.v4.app.NotificationCompat

import kz.prilano.VTalk.R
import kz.prilano.VTalk.call.receiver.CallNotificationReceiver
import kz.prilano.VTalk.core.ContactItem
import kz.prilano.VTalk.repo.getContactManager
import kz.prilano.call.call.NotificationApi

class NIReceiveCall(private val context: Context,
                    private val user: String? = null) : NotifItem {

    private var contactItem: ContactItem? = null

    /**
     * Fetches the contact anew each time; the field holds only the latest lookup.
     */
    private fun getContactItem(): ContactItem? {
        if (user != null) {
            contactItem = context.getContactManager().getContactItemOrEmpty(user)
        } else contactItem = null
        return contactItem
    }

    override fun getText(): String? = "Входящий вызов"

    /**
     * Falls back to the app name when there is no user or the contact's name is null.
     */
    override fun getTitle(): String? = getContactItem()?.name ?: context.resources.getString(R.string.app_name_main)

    override fun getPendingIntent(): PendingIntent? {
        val nIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        return PendingIntent.getActivity(context, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    override fun getId(): Int = NotificationApi.ID_CALL

    /**
     * Both actions need the user, so the !! throws if the item was made without one.
     */
    override fun getActions(): List<NotificationCompat.Action>? = listOf(
            CallNotificationReceiver.createAcceptAction(context, user!!),
            CallNotificationReceiver.createRejectAction(context, user!!)
    )

    override fun getAutoCancel(): Boolean = false

    /**
     * Returns null without a user rather than asking the contact manager.
     */
    override fun getLargeIcon(): Bitmap? = if (user != null) context.getContactManager().getUserBitmap(user) else null

    override fun getSmallIcon(): Int? = null
}
