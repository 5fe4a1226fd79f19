/*
 * Checks the date extensions behind call log rows, call details and chat section headers against
 * the current clock, plus the duration formatter. Expected strings are built with SimpleDateFormat
 * in the default locale and with the app's today and yesterday strings, so they hold in whatever
 * locale Robolectric runs.
 */
package com.belribex.cti.util

import android.content.Context
import com.belribex.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The day labels of call history and chat sections (DateExt), under the app's App. */
@RunWith(RobolectricTestRunner::class)
class DateRulesTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun stopKoin() = org.koin.core.context.GlobalContext.stopKoin()

    /**
     * Fixing the time at 12:05 keeps the day shift clear of midnight, so daysAgo(1) is always
     * yesterday. It also gives the fixed 12:05 expected in the yesterday and chat cases.
     */
    private fun daysAgo(days: Int): Calendar =
        Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -days); set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 5) }

    private fun fmt(pattern: String, c: Calendar) = SimpleDateFormat(pattern, Locale.getDefault()).format(c.time)

    @Test
    fun callLogDetailDate() {
        val today = ctx.getString(R.string.today)
        val yesterday = ctx.getString(R.string.yesterday)
        val now = Calendar.getInstance()
        // Today and yesterday show the word plus HH:mm, and thirty days back shows dd.MM.yy.
        // toHumanDate gives the four-digit year instead.
        assertEquals("$today " + fmt("HH:mm", now), now.formatCallLogDetailDate(ctx))
        assertEquals("$yesterday 12:05", daysAgo(1).formatCallLogDetailDate(ctx))
        assertEquals(fmt("dd.MM.yy", daysAgo(30)), daysAgo(30).formatCallLogDetailDate(ctx))
        assertEquals(fmt("dd.MM.yyyy", daysAgo(30)), daysAgo(30).toHumanDate(ctx))
    }

    @Test
    fun callLogAndSectionDates() {
        val now = Date()
        val threeDays = daysAgo(3)
        val old = daysAgo(30)
        assertEquals(fmt("HH:mm", Calendar.getInstance().apply { time = now }), now.formatCallLogDate())
        // Three days back, the call log shows the short weekday and section headers the full
        // weekday. At thirty days both fall back to the date.
        assertEquals(fmt("EEE", threeDays), threeDays.time.formatCallLogDate())
        assertEquals(fmt("dd.MM.yy", old), old.time.formatCallLogDate())

        assertEquals(ctx.getString(R.string.today), now.formatSectionDate(ctx))
        assertEquals(ctx.getString(R.string.yesterday), daysAgo(1).time.formatSectionDate(ctx))
        assertEquals(fmt("EEEE", threeDays), threeDays.time.formatSectionDate(ctx))
        assertEquals(fmt("dd.MM.yy", old), old.time.formatSectionDate(ctx))
        assertEquals("12:05", old.time.formatChatDate(ctx))   // chat bubbles show the time only
    }

    @Test
    fun durations() {
        // Under a minute shows the seconds with their label, from a minute on mm:ss, and from an
        // hour on hh:mm:ss. For example, 3725 s is 1 h 2 min 5 s, so 01:02:05.
        assertEquals("45 " + ctx.getString(R.string.seconds), secondsToDisplayableString(45, ctx))
        assertEquals("02:05", secondsToDisplayableString(125, ctx))
        assertEquals("01:02:05", secondsToDisplayableString(3725, ctx))
    }
}
