/*
 * Describes the notification shown while a call is in progress, as one implementation of
 * NotifItem. The title comes from a fresh contact lookup for the user; the tap intent relaunches
 * the app, and the only action ends the call.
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

class NICallInProgress(private val context: Context,
                       private val user: String? = null) : NotifItem {

    private var contactItem: ContactItem? = null

    /**
     * Looks the contact up again on every call and overwrites the cached field, so the title
     * always follows the current contact data.
     */
    private fun getContactItem(): ContactItem? {
        if (user != null) {
            contactItem = context.getContactManager().getContactItemOrEmpty(user)
        } else contactItem = null
        return contactItem
    }

    override fun getText(): String? = "Звонок"

    /**
     * With no user, or a contact that has no name, the title falls back to the app name.
     */
    override fun getTitle(): String? = getContactItem()?.name ?: context.resources.getString(R.string.app_name_main)

    override fun getPendingIntent(): PendingIntent? {
        val nIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Request code 0 with FLAG_UPDATE_CURRENT matches the other call notifications, so they
        // refresh one shared PendingIntent.
        return PendingIntent.getActivity(context, 0, nIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Shares ID_CALL with the incoming and outgoing call items, and Android replaces a posted
     * notification that reuses an id.
     */
    override fun getId(): Int = NotificationApi.ID_CALL

    /**
     * Requires a non-null user; the !! throws when the item was built without one.
     */
    override fun getActions(): List<NotificationCompat.Action>? = listOf(
            CallNotificationReceiver.createRejectAction(context, user!!)
    )

    override fun getAutoCancel(): Boolean = false

    override fun getLargeIcon(): Bitmap? = null

    override fun getSmallIcon(): Int? = null
}
