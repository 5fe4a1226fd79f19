/*
 * Decides when to prompt for feedback, keeping a reminder timestamp, the last seen version code
 * and two flags in a private preference file. Reading needFeedback first runs checkVersionChanged,
 * which on a new version pushes the reminder to at least five days ahead; isTimeToShow then
 * compares the current time with that reminder. Setting remindMeLater or feedbackSent to true
 * moves the reminder three or one month ahead, and cancelRateCurrentVersion stores -1, which
 * blocks the prompt until a version change overwrites it.
 */
package com.belribex.cti.data.source.feedback

import android.content.Context
import android.content.SharedPreferences
import com.belribex.R
import com.belribex.cti.App
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import org.linphone.LinphoneManager

class TimingFeedbackDataSourceImpl private constructor() : TimingFeedbackDataSource {

    companion object {
        val instance = TimingFeedbackDataSourceImpl()

        val FEEDBACK_SHARED = "FEEDBACK_SHARED"
        val LAST_VERSION = "LAST_VERSION"
        val TIME_REMIND = "TIME_REMIND"
        val REMIND_LATER = "REMIND_LATER"
        val FEEDBACK_SENT = "FEEDBACK_SENT"
        val NOT_AUTHORIZE_PREF_KEY = "blockIGUI"
    }

    val shared: SharedPreferences
        get() = context.getSharedPreferences(FEEDBACK_SHARED, Context.MODE_PRIVATE)

    val sharedSettings: SharedPreferences
        get() = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE)

    var lastVersion: Int
        get() = shared.getInt(LAST_VERSION, -1)
        set(value) {
            shared.edit().putInt(LAST_VERSION, value).apply()
        }

    var timeRemind: Long
        get() = shared.getLong(TIME_REMIND, 0)
        set(value) {
            shared.edit().putLong(TIME_REMIND, value).apply()
        }

    /**
     * The stored flag means "not authorized" and defaults to true, so with no saved value the user
     * counts as unauthorized and no prompt shows.
     */
    val isAuthorized: Boolean
        get() = !sharedSettings.getBoolean(NOT_AUTHORIZE_PREF_KEY, true)
    val context: Context
        get() = App.getInstance().baseContext
    val isntActiveCalls: Boolean
        get() = !LinphoneManager.isAnyRealLinphoneCallActive()
    val currentTime: Date
        get() = Date()


    override var remindMeLater: Boolean
        get() = shared.getBoolean(REMIND_LATER, false)
        set(value) {
            shared.edit().putBoolean(REMIND_LATER, value).apply()
            if (value) setReminderMonth(3)
        }

    override var feedbackSent: Boolean
        get() = shared.getBoolean(FEEDBACK_SENT, false)
        set(value) {
            shared.edit().putBoolean(FEEDBACK_SENT, value).apply()
            if (value) setReminderMonth(1)
        }

    override fun cancelRateCurrentVersion() {
        timeRemind = -1
    }

    fun setReminderMonth(month: Int) {
        val calendar = GregorianCalendar()
        calendar.time = Date()
        calendar.add(Calendar.MONTH, month)
        timeRemind = calendar.time.time
    }

    fun checkVersionChanged() {
        if (versionCode != lastVersion) {
            val calendar = GregorianCalendar()
            calendar.time = currentTime
            calendar.add(Calendar.DAY_OF_YEAR, 5)
            lastVersion = versionCode
            // This only moves the reminder later: a reminder already two months away is kept,
            // while a past one or -1 becomes now plus five days.
            if (calendar.time.time > timeRemind) timeRemind = calendar.time.time
        }
    }

    override val needFeedback: Boolean
        get() {
            checkVersionChanged()
            return isTimeToShow()
        }

    /**
     * All four conditions must hold; the default timeRemind of 0 passes the time test at once.
     */
    fun isTimeToShow(): Boolean = currentTime.time >= timeRemind && timeRemind != -1L && isntActiveCalls && isAuthorized

    val versionCode: Int
        get() = 52007
}
