/*
 * Restarts the app: schedules the main activity's launch intent through AlarmManager, then ends
 * the current process.
 */
package kz.prilano.appeal.api

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context

import kz.prilano.VTalk.activity.main.MainActivity

object AlarmApi {


    fun restartApp(context: Context) {
        val intentService = MainActivity.getLaunchIntent(context)
        val pendingIntent = PendingIntent.getActivity(context, 223344, intentService, PendingIntent.FLAG_CANCEL_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The RTC wall-clock alarm fires 2000 ms from now, after this process has exited on the
        // next line.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, pendingIntent)
        System.exit(0)
    }
}
