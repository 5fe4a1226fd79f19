/*
 * Extension helpers on DeviceInfo: a web-client test on the name, and a check whether the push
 * token parsed from the id equals the token linphone preferences hold now or held before.
 */
@file:JvmName("DeviceInfoKt")

package com.belribex.cti.service.deviceevent

import org.linphone.LinphonePreferences

fun DeviceInfo.isWebClient() = name.contains(DeviceInfo.ZERO_DISTANCE, true)

fun DeviceInfo.isCurrentDevice(): Boolean {
    // constrain#01 - SKIP ALL VALIDATION, IF DEVICE CANNOT RECEIVE PUSH NOTIFICATION
    val deviceToken = pnToken
    // An id with no "pn-tok=" segment, or an empty one such as "pn-tok=;", never counts as the
    // current device.
    if (deviceToken.isEmpty()) {
        return false
    }

    // constrain#02 - CHECK LINPHONE CORE NOTIFICATION TOKEN
    val linphoneCurrentPnToken = LinphonePreferences.instance().pushNotificationToken
    if (!linphoneCurrentPnToken.isNullOrEmpty()
        && linphoneCurrentPnToken == deviceToken
    ) {
        return true
    }

    // constrain#03 - CHECK LINPHONE CORE PREVIOUS NOTIFICATION TOKEN
    val linphonePrevPnToken = LinphonePreferences.instance().previousPushNotificationToken
    if (!linphonePrevPnToken.isNullOrEmpty()
        && linphonePrevPnToken == deviceToken
    ) {
        return true
    }

    return false
}

private val DeviceInfo.pnToken: String
    get() {
        val tokens = id.split(";")
        return when (tokens.isEmpty()) {
            true -> ""
            else -> {
                val targetToken = "pn-tok="

                val temp = tokens.firstOrNull { it.startsWith(targetToken) }
                when (temp) {
                    null -> ""
                    else -> temp.substring(targetToken.length)
                }
            }
        }
    }
