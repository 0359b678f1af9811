/*
 * Describes the outgoing-call notification while the other side is being called. Title and large
 * icon come from the contact manager for the user, the tap relaunches the app, and the single
 * action rejects the call.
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

class NISendCall(private val context: Context,
                    private val user: String? = null) : NotifItem {

    private var contactItem: ContactItem? = null

    /**
     * Re-queries the contact on every call, so a rename shows the next time the title is read.
     */
    private fun getContactItem(): ContactItem? {
        if (user != null) {
            contactItem = context.getContactManager().getContactItemOrEmpty(user)
        } else contactItem = null
        return contactItem
    }

    override fun getText(): String? = "Вызов..."

    override fun getTitle(): String? = getContactItem()?.name ?: context.resources.getString(R.string.app_name_main)

    override fun getPendingIntent(): PendingIntent? {
        val nIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Uses request code 0 with FLAG_UPDATE_CURRENT, the same as the other call items, so one
        // PendingIntent is updated.
        return PendingIntent.getActivity(context, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Same id as the in-progress and incoming items, so posting this one replaces them.
     */
    override fun getId(): Int = NotificationApi.ID_CALL

    /**
     * Needs a non-null user; the !! throws otherwise.
     */
    override fun getActions(): List<NotificationCompat.Action>? = listOf(
            CallNotificationReceiver.createRejectAction(context, user!!)
    )

    override fun getAutoCancel(): Boolean = false

    override fun getLargeIcon(): Bitmap? = if (user != null) context.getContactManager().getUserBitmap(user) else null

    override fun getSmallIcon(): Int? = null
}
