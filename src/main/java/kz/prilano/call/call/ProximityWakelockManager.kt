/*
 * Holds a proximity wake lock that turns the screen off while something is near the sensor, for
 * example during a call. start() creates the lock the first time and acquires it. stop() releases
 * it if held.
 */
package kz.prilano.call.call

import android.content.Context
import android.os.Build
import android.os.PowerManager
import kz.prilano.call.utils.TAG

class ProximityWakelockManager(private val context: Context) {
    private var wakelock: PowerManager.WakeLock? = null

    fun start() {
        if (wakelock == null) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later the lock is only made if the device supports this level.
                // Otherwise it stays null, start() acquires nothing, and creation is retried on
                // the next call.
                this.wakelock = if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    val wakelock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, this.TAG)
                    // Without reference counting, one release frees the lock however many times
                    // start() acquired it.
                    wakelock.setReferenceCounted(false)
                    wakelock
                } else {
                    null
                }
            } else {
                this.wakelock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, this.TAG)
                this.wakelock?.setReferenceCounted(false)
            }
        }

        this.wakelock?.acquire()
    }

    fun stop() {
        try {
            // Releases only a held lock. Any exception is printed rather than thrown.
            if (this.wakelock != null && this.wakelock!!.isHeld()) {
                this.wakelock?.release()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
}
