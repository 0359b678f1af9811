/*
 * Gives each notification's content, id, icons, actions, auto-cancel flag and tap intent, which
 * the builder reads.
 */
package kz.prilano.call.call.model.notification

import android.app.PendingIntent
import android.graphics.Bitmap
import android.support.v4.app.NotificationCompat

interface NotifItem {

    /**
     * Posting a second item with the same id replaces the first notification.
     */
    fun getId(): Int

    fun getSmallIcon(): Int?

    fun getLargeIcon(): Bitmap?

    fun getText(): String?

    fun getTitle(): String?

    fun getActions(): List<NotificationCompat.Action>?

    fun getAutoCancel(): Boolean

    fun getPendingIntent(): PendingIntent?

}
