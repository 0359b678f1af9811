/*
 * Makes the device vibrate once, for DURATION_MS (200 ms), whenever vibrate is called.
 */
package kz.prilano.call.call

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

object VibrateUtils {
    private const val DURATION_MS = 200L

    /**
     * One short vibration, e.g. when a call connects or ends.
     */
    @JvmStatic
    fun vibrate(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // From Android O on, a one-shot effect at default amplitude is used; older releases take
        // only the duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(DURATION_MS, VibrationEffect.DEFAULT_AMPLITUDE))
        else
            vibrator.vibrate(DURATION_MS)
    }
}
