/*
 * Decides whether an event may be sent and adds identifying fields to each event it lets through.
 */
package com.belribex.cti.data.analytics

import android.os.Build
import com.belribex.cti.data.source.feedback.LocalUserInfoDataSource
import javax.inject.Inject

class AnalyticsMapper @Inject constructor(
    private val userInfoDataSource: LocalUserInfoDataSource
) {

    private val allowedNoUserEvents = listOf(
        "Incorrect_Cert_During_Login_Flow",
        "Accepted_The_Risk_And_Logged_In"
    )

    fun mapEventToData(event: AnalyticsEvent): Map<String, Any>? {
        // An event passes when both extension and serial are non-empty, or when its name is one of
        // the two allowed without a user; otherwise null is returned.
        if (
            (
                userInfoDataSource.extension.isNotEmpty()
                    && userInfoDataSource.serial.isNotEmpty()
                ) ||
            event.eventName in allowedNoUserEvents
        ) {
            val userSecureData = mapOf<String, Any>(
                "e" to event.eventName,
                "o" to "android",
                "ov" to Build.VERSION.SDK_INT.toString(),
                "ex" to userInfoDataSource.extension,
                "s" to userInfoDataSource.serial,
                "v" to "5.20.7"
            )
            // On a key clash the event's own value wins, because in a map plus the right-hand map
            // overrides the left.
            return userSecureData + event.data
        }
        return null
    }

}
