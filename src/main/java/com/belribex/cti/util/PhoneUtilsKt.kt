/*
 * Routes outgoing calls according to the callTupe value in Linphone preferences, checking first
 * for numbers that must go out over GSM. The call overloads fill in defaults and converge on the
 * Uri-taking version, which dispatches to LinphoneActivity. The AddressText variant dispatches the
 * same way, but places VoIP and call-back calls through LinphoneManager. isExclusiveForGSM
 * combines the PBX environment's direct-call list with an emergency-number rule that depends on
 * isUsaOrCanadaNetwork.
 */
@file:JvmName("PhoneUtilsKt")

package com.belribex.cti.util

import android.content.Context
import android.net.Uri
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import org.linphone.LinphoneActivity
import org.linphone.LinphoneManager
import org.linphone.LinphonePreferences
import org.linphone.LinphoneUtils
import org.linphone.oldmediastream.Log
import org.linphone.ui.AddressText

/**
 * Adds '+' only when the first character is not already '+' and the number has at least 12
 * characters. For example, '123456789012' becomes '+123456789012', while the 11-character
 * '12345678901' is returned unchanged.
 */
fun formatNumber(number: String): String {
    val prefix = number.substring(0, 1)
    return if (prefix != "+" && number.length >= 12) {
        return "+$number"
    } else {
        number
    }
}

fun call(
    context: Context,
    number: String,
    callToName: String,
    onVoipCallCallback: (() -> Unit)? = null,
    onGenerateCallCallback: (() -> Unit)? = null
) {
    // Uses the dialed number as the GSM number too, and passes no picture.
    call(context, number, callToName, number, null, onVoipCallCallback, onGenerateCallCallback)
}

fun call(context: Context, number: String) {
    call(
        context = context,
        number = number,
        callToName = number,
        gsmNumber = number,
        pictureUri = ""
    )
}

fun call(context: Context, number: String, callToName: String) {
    call(
        context = context,
        number = number,
        callToName = callToName,
        gsmNumber = number,
        pictureUri = ""
    )
}

fun call(context: Context, number: String, callToName: String, gsmNumber: String) {
    call(
        context = context,
        number = number,
        callToName = callToName,
        gsmNumber = gsmNumber,
        pictureUri = ""
    )
}

/**
 * An empty pictureUri becomes null; any other text is parsed into a Uri.
 */
fun call(context: Context, number: String, callToName: String = number, gsmNumber: String = number, pictureUri: String = "") {
    call(
        context = context,
        number = number,
        callToName = callToName,
        gsmNumber = gsmNumber,
        pictureUri = if (pictureUri.isEmpty()) {
            null
        } else {
            Uri.parse(pictureUri)
        }
    )
}

fun call(
    context: Context,
    number: String,
    callToName: String,
    gsmNumber: String,
    pictureUri: Uri?,
    onVoipCallCallback: (() -> Unit)? = null,
    onGenerateCallCallback: (() -> Unit)? = null
) {
    try {
        // GSM-only numbers skip the configured call type entirely and are dialed with gsmNumber.
        if (isExclusiveForGSM(context, number)) {
            LinphoneActivity.instance().callGSM(gsmNumber)
            return
        }
        // A value other than 2, 3, 4, 6 or 7 matches no branch, so nothing is dialed and no
        // callback runs.
        val callType = LinphonePreferences.instance().callTupe

        // 2: VoIP, 3: call back, 4: GSM, 6: on another device, 7: on any device
        when (callType) {
            2 -> {
                LinphoneActivity.instance().setAddresGoToDialerAndCall(number, callToName, pictureUri)
                // Runs as soon as setAddresGoToDialerAndCall returns, with no check of the
                // outcome. Types 3 and 4 never invoke a callback.
                onVoipCallCallback?.invoke()
            }

            4 -> {
                LinphoneActivity.instance().callGSM(gsmNumber)
            }

            3 -> {
                LinphoneActivity.instance().callBack(number, callToName, pictureUri)
            }

            6 -> {
                LinphoneActivity.instance().generateCallOnAnotherDevice(number)
                onGenerateCallCallback?.invoke()
            }

            7 -> {
                LinphoneActivity.instance().generateCallOnAnyDevice(number)
                onGenerateCallCallback?.invoke()
            }
        }
    } catch (e: Exception) {
        // Any failure, including one from LinphoneActivity.instance(), is only printed. The caller
        // is not told, and any callback after the failing step is skipped.
        e.printStackTrace()
    }
}

/**
 * Same dispatch for a typed-in address, except that VoIP (2) and call back (3) go through
 * newOutgoingCall with the type passed on. No exception handling wraps this path.
 */
fun call(context: Context, address: AddressText) {
    if (isExclusiveForGSM(context, address.text.toString())) {
        LinphoneActivity.instance().callGSM(address.text.toString())
        return
    }
    val callType = LinphonePreferences.instance().callTupe

    when (callType) {
        2 -> {
            LinphoneManager.getInstance().newOutgoingCall(address, 2)
        }

        4 -> {
            LinphoneActivity.instance().callGSM(address.text.toString())
        }

        3 -> {
            LinphoneManager.getInstance().newOutgoingCall(address, 3)
        }

        6 -> {
            LinphoneActivity.instance().generateCallOnAnotherDevice(address.text.toString())
        }

        7 -> {
            LinphoneActivity.instance().generateCallOnAnyDevice(address.text.toString())
        }
    }
}

fun isExclusiveForGSM(context: Context, address: String): Boolean {
    val addr: String? = LinphoneUtils.getUsernameFromAddress(address)
    // If fetching the details throws, details is null and only the 911 rule below can make the
    // result true.
    val details = try {
        LinphoneManager.getInstance().mDetails
    } catch (t: Throwable) {
        null
    }
    // Because && binds tighter than ||, the result is true when the username is in
    // collaborationMobileDirectCall, or when it is '911' on a US/Canada network. A missing list
    // counts as false.
    return details?.pbxEnv?.collaborationMobileDirectCall?.contains(addr) == true
            || addr == "911" && isUsaOrCanadaNetwork(context)
}

fun isUsaOrCanadaNetwork(context: Context): Boolean {
    val telephonyManager = ContextCompat.getSystemService(context, TelephonyManager::class.java)
    val countryCode: String? = telephonyManager?.networkCountryIso
    val phoneType: Int? = telephonyManager?.phoneType
    Log.d("isUsaNetwork => countryCode: $countryCode, phoneType: $phoneType")
    // Also true when the country is unknown (null or empty), and for any CDMA phone regardless of
    // country. For example, country 'fr' with a GSM phone type gives false.
    return countryCode.isNullOrEmpty() || countryCode == "us" || countryCode == "ca" || (phoneType != null && phoneType == TelephonyManager.PHONE_TYPE_CDMA)
}
