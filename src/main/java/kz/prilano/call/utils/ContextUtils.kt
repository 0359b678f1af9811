/*
 * Context extensions for three jobs: loading drawables through AppCompat, watching the contacts
 * provider for changes, and running a block while holding a wake lock that turns the screen on.
 */
package kz.prilano.call.utils

import android.content.Context
import android.database.ContentObserver
import android.graphics.drawable.Drawable
import android.os.PowerManager
import android.provider.ContactsContract
import android.support.annotation.DrawableRes
import android.support.v7.widget.AppCompatDrawableManager

fun Context.getCustomDrawable(@DrawableRes id: Int): Drawable {
    return AppCompatDrawableManager.get().getDrawable (this, id)
}

fun Context.registerContactObserver(onChange: () -> Unit) {
    contentResolver.registerContentObserver(
            ContactsContract.Contacts.CONTENT_URI, true, object : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            onChange.invoke()
        }

        override fun deliverSelfNotifications(): Boolean {
            return true
        }
    })
}

fun Context.doInWakeLock(body: () -> Unit) {
    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
    // SCREEN_DIM_WAKE_LOCK keeps the screen on at a dim level, and ACQUIRE_CAUSES_WAKEUP turns the
    // screen on when the lock is acquired.
    val mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
            or PowerManager.ACQUIRE_CAUSES_WAKEUP, "Service")
    mWakeLock.acquire()
    body.invoke()
    mWakeLock.release()
}
