/*
 * Logs the wall-clock milliseconds between start() and stop() under a tag, using one shared timer
 * for the whole process.
 */
package kz.prilano.VTalk.core

import android.util.Log

class PerfTimer private constructor(private val tag: String) {

    private var start = 0L
    private var stop = 0L

    companion object {
        private var inst: PerfTimer? = null

        /**
         * Only the first call's tag is used; later calls return the same timer whatever tag they
         * pass.
         */
        fun getInstance(tag: String): PerfTimer {
            if (inst == null) {
                inst = PerfTimer(tag)
            }
            return inst!!
        }
    }

    fun start() {
        start = System.currentTimeMillis()
        Log.i(tag, "start timer")
    }

    fun stop() {
        stop = System.currentTimeMillis()
        Log.i(tag, "stop timer")

        // If stop() runs before any start(), start is still 0 and the logged time is the full
        // epoch milliseconds.
        Log.i(tag, "time: ${stop - start}")
    }
}
