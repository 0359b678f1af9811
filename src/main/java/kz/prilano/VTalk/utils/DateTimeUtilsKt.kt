/*
 * Formats epoch-millisecond timestamps for chat display, using the default locale and time zone:
 * clock time, day headings, compact date-times and mm:ss durations. toDateFull chooses its label
 * by testing today, then yesterday, then the past week. Each test compares calendar fields with
 * the current clock.
 */
@file:JvmName("DateTimeUtilsKt")

package kz.prilano.VTalk.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

fun Long.toTime(): String = SimpleDateFormat("HH:mm").format(Date(this))

fun Long.toDateFull(): String {
    val inDate = Date(this)

    // The order matters: today and yesterday also fall inside the week window, so they must be
    // tested first to get their fixed labels.
    return when {
        inDate.isToday() -> "Сегодня"
        inDate.isYesterday() -> "Вчера"
        inDate.isInWeek() -> {
            val e = SimpleDateFormat("EEEE")
            e.format(inDate).capitalize()
        }
        else -> {
            val e = SimpleDateFormat("EEEE, d MMMM")
            e.format(inDate).capitalize()
        }
    }
}

fun Date.isToday(): Boolean {
    val dateNow = Date()
    return dateNow.year == year && dateNow.month == month && dateNow.date == date
}

fun Date.isYesterday(): Boolean {
    val cal = Calendar.getInstance()
    cal.add(Calendar.DATE, -1)
    val inCal = Calendar.getInstance()
    inCal.time = this

    return cal.get(Calendar.YEAR) == inCal.get(Calendar.YEAR) &&
            cal.get(Calendar.MONTH) == inCal.get(Calendar.MONTH) &&
            cal.get(Calendar.DATE) == inCal.get(Calendar.DATE)
}

/**
 * The window starts exactly six days before now, time of day included. Checked at 10:00, a date at
 * 09:00 six days ago falls outside and gets the "EEEE, d MMMM" form.
 */
fun Date.isInWeek(): Boolean {
    val inCal = Calendar.getInstance()
    inCal.time = this
    val cal = Calendar.getInstance()
    cal.add(Calendar.DATE, -6)

    return inCal.after(cal)
}

fun Long.toDateTime(): String{
    val dateD = Date(this)
    val dateNow = Date()

    // A date this year with the same month and day shows only HH:mm. Other dates this year show
    // weekday, day and month, and other years show the full date and time.
    return if (dateD.year == dateNow.year) {
        if (dateD.month == dateNow.month && dateD.date == dateNow.date)
            SimpleDateFormat("HH:mm").format(dateD) else
            SimpleDateFormat("EE, dd MMM").format(dateD)
    } else SimpleDateFormat("dd.MM.yyyy HH:mm").format(dateD)
}

fun Int.toDuration() : String {
    // 125 seconds gives m=2 and s=5, so "02:05". Minutes are not capped at 59, so 3600 gives
    // "60:00".
    val m = this / 60
    val s = this - m * 60

    return String.format("%02d:%02d", m, s)
}
