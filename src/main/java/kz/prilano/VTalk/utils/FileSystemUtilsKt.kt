/*
 * Appends timestamped UTF-8 lines to a log file under Utils.getFilePath(). logGcm writes to
 * 0_gcm.txt with a fixed description. Any I/O error is printed and dropped, so callers never see
 * an exception.
 */
package kz.prilano.VTalk.utils

import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date

private fun writeToLog(fileName: String, str: String, desc: String = "") {
    try {
        val file = File(Utils.getFilePath() + fileName)
        // true opens the file for appending, so entries pile up across calls. The inner finally
        // closes the stream even when the write fails.
        val outputStream = FileOutputStream(file, true)
        val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val now = Date()
        // desc comes before str. logGcm's desc ends in a newline, so each message starts on the
        // line after "Gcm message".
        val out = timeFormat.format(now) + ": " + desc + " " + str + "\n"
        try {
            outputStream.write(out.toByteArray(Charset.forName("UTF-8")))
        } finally {
            outputStream.close()
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }

}

fun logGcm(str: String) {
    writeToLog("0_gcm.txt", str, "Gcm message\n")
}
