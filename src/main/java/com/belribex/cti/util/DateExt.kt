/*
 * Formats dates, calendars and second counts for display, and sorts a moment into today,
 * yesterday, within a week, or older. Dates become default-zone Calendars, usually cut to midnight
 * by resetTimeToMin. The Calendar checks then compare era, year and day of year against a fresh
 * Calendar.getInstance(), so each result depends on the current clock and zone. Each formatter
 * tries these checks in order, and the first match picks the label.
 */
package com.belribex.cti.util

import android.content.Context
import android.text.format.DateFormat
import com.belribex.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

private const val FORMAT_TIME = "HH:mm:ss"
private const val FORMAT_TIME_MEDIUM = "HH:mm"
private const val FORMAT_DATE_WEEK_DAY = "EEEE"
private const val FORMAT_DATE_WEEK_DAY_SHORT = "EEE"
private const val FORMAT_DATE = "dd.MM.yy"

const val DAY_IN_MILLIS = 24 * 60 * 60 * 1000

/**
 * Start of the same local day, e.g. 15:42 on some date becomes 00:00:00.000 on that date.
 */
fun Date.toCalendarWithMinTime() = toCalendar().resetTimeToMin()

fun Long.toCalendar(): Calendar = Calendar.getInstance().apply { timeInMillis = this@toCalendar }

fun Date.toCalendar(): Calendar = Calendar.getInstance().apply { setTime(this@toCalendar) }

fun Date.formatTime(): String {
    return DateFormat.format(FORMAT_TIME_MEDIUM, this).toString()
}

fun Date.formatChatDate(context: Context, format: String = context.resources?.getString(R.string.history_date_format)!!) = formatTime()

fun Calendar.toHumanDate(context: Context, format: String = context.resources?.getString(R.string.history_date_format)!!): String {
    return when {
        this.isToday() -> context.getString(R.string.today)
        this.isYesterday() -> context.getString(R.string.yesterday)
        else -> SimpleDateFormat(format).format(this.time)
    }
}

/**
 * The time of day is ignored; era is compared as well, so equal year numbers in different eras do
 * not match.
 */
fun Calendar.isSameDayAs(cal: Calendar) = this[Calendar.ERA] == cal[Calendar.ERA]
        && this[Calendar.YEAR] == cal[Calendar.YEAR]
        && this[Calendar.DAY_OF_YEAR] == cal[Calendar.DAY_OF_YEAR]

fun Date.isToday(): Boolean {
    val nowCal = Calendar.getInstance()
    return toCalendarWithMinTime().isSameDayAs(nowCal)
}

fun Date.isYesterday(): Boolean {
    val yesterdayCal = Calendar.getInstance()
    // Adding -1 to DAY_OF_MONTH rolls back across month and year, e.g. 1 January gives 31 December
    // of the previous year.
    yesterdayCal.add(Calendar.DAY_OF_MONTH, -1)

    return toCalendar().isSameDayAs(yesterdayCal)
}

fun Date.formatSectionDate(context: Context): String {
    // Cut to midnight, so the week-day and date strings come from the start of that day; today and
    // yesterday are tried first and win over the week-day name.
    val calendar = toCalendarWithMinTime()

    return when {
        calendar.isToday() -> {
            context.getString(R.string.today)
        }
        calendar.isYesterday() -> {
            context.getString(R.string.yesterday)
        }
        calendar.isWithinWeekRange() -> {
            SimpleDateFormat(FORMAT_DATE_WEEK_DAY, Locale.getDefault()).format(calendar.time)
        }
        else -> {
            SimpleDateFormat(FORMAT_DATE, Locale.getDefault()).format(calendar.time)
        }
    }
}

fun Date.formatCallLogDate(): String {
    val calendar = toCalendarWithMinTime()

    return when {
        calendar.isToday() -> {
            // Uses the original Date, not the midnight calendar, so today's entries show their
            // real HH:mm.
            formatTime()
        }
        calendar.isWithinWeekRange() -> {
            SimpleDateFormat(FORMAT_DATE_WEEK_DAY_SHORT, Locale.getDefault()).format(calendar.time)
        }
        else -> {
            SimpleDateFormat(FORMAT_DATE, Locale.getDefault()).format(calendar.time)
        }
    }
}

fun Calendar.isToday(): Boolean {
    val nowCal = Calendar.getInstance()
    return isSameDayAs(nowCal)
}

fun Calendar.isYesterday(): Boolean {
    val yesterdayCal = Calendar.getInstance()
    yesterdayCal.add(Calendar.DAY_OF_MONTH, -1)

    return isSameDayAs(yesterdayCal)
}

fun Calendar.isWithinWeekRange(): Boolean {
    val nowCal = Calendar.getInstance()
    val nowYear = nowCal[Calendar.YEAR]
    val nowDayOfYear = nowCal[Calendar.DAY_OF_YEAR]

    val year = this[Calendar.YEAR]
    val dayOfYear = this[Calendar.DAY_OF_YEAR]
    val dayOfMonth = this[Calendar.DAY_OF_MONTH]
    // True only when this calendar falls in December, which the year-boundary case below needs.
    val isSameMonth = this[Calendar.MONTH] == Calendar.DECEMBER

    return when {
        // Same year: within six days either way, e.g. day 100 against day 95 gives 5, which
        // counts.
        nowYear == year -> abs(nowDayOfYear - dayOfYear) < 7
        // Adjacent years: this date must be in December, and today's day of year plus the days
        // left in December must stay under 7, e.g. 3 January against 30 December gives 3 + 1 = 4.
        abs(nowYear - year) <= 1 -> isSameMonth && nowDayOfYear < 7 && nowDayOfYear + (31 - dayOfMonth) < 7
        else -> false
    }
}

fun Calendar.formatCallLogDetailDate(context: Context, format: String = FORMAT_DATE): String {
    return when {
        // Today and yesterday get the localized word plus HH:mm; other days use the given pattern
        // in the default locale.
        this.isToday() -> context.getString(R.string.today) + " " + DateFormat.format(FORMAT_TIME_MEDIUM, this)
        this.isYesterday() -> context.getString(R.string.yesterday) + " " + DateFormat.format(FORMAT_TIME_MEDIUM, this)
        else -> SimpleDateFormat(format).format(this.time)
    }
}

fun Calendar.formatCallLogDetailDate(context: Context) = formatCallLogDetailDate(context, FORMAT_DATE)

fun Date.formatChatDate(context: Context) = formatChatDate(context, context.resources?.getString(R.string.history_date_format)!!)

fun Calendar.toHumanDate(context: Context) = toHumanDate(context, context?.resources?.getString(R.string.history_date_format)!!)

fun secondsToDisplayableString(secs: Int, context: Context): String =
        when {
            secs < 60 -> String.format("%d " + context.getString(R.string.seconds), secs)
            secs < 3600 -> {
                val formatter = SimpleDateFormat("mm:ss")
                // Calendar is lenient, so putting the whole count in the seconds field rolls it
                // into minutes, e.g. 125 gives 02:05.
                formatter.format(Calendar.getInstance().apply { set(0, 0, 0, 0, 0, secs) }.time)
            }
            else -> {
                val formatter = SimpleDateFormat("HH:mm:ss")
                // The same roll-over reaches hours, e.g. 3725 gives 01:02:05.
                formatter.format(Calendar.getInstance().apply { set(0, 0, 0, 0, 0, secs) }.time)
            }
        }

private fun Calendar.resetTimeToMin() = apply {
    // getActualMinimum is 0 for each of these fields, which leaves midnight of the same day.
    this[Calendar.HOUR_OF_DAY] = this.getActualMinimum(Calendar.HOUR_OF_DAY)
    this[Calendar.MINUTE] = this.getActualMinimum(Calendar.MINUTE)
    this[Calendar.SECOND] = this.getActualMinimum(Calendar.SECOND)
    this[Calendar.MILLISECOND] = this.getActualMinimum(Calendar.MILLISECOND)
}
