/*
 * Converts Android telephony values and Linphone call states to the app's CallState; every value
 * not matched falls back to IDLE.
 */
@file:JvmName("CallStateMappersKt")

package com.belribex.cti.data.source.calls

import android.telephony.TelephonyManager

/**
 * Takes a TelephonyManager EXTRA_STATE string: RINGING becomes INCOMING, OFFHOOK becomes IN_CALL,
 * and anything else, including unknown text, becomes IDLE.
 */
fun String.toCallSatate(): CallState {
    return when (this) {
        TelephonyManager.EXTRA_STATE_RINGING -> CallState.INCOMING
        TelephonyManager.EXTRA_STATE_OFFHOOK -> CallState.IN_CALL
        else -> CallState.IDLE
    }
}

/**
 * Same mapping for the integer TelephonyManager CALL_STATE constants.
 */
fun Int.toCallState(): CallState {
    return when (this) {
        TelephonyManager.CALL_STATE_RINGING -> CallState.INCOMING
        TelephonyManager.CALL_STATE_OFFHOOK -> CallState.IN_CALL
        else -> CallState.IDLE
    }
}

fun org.linphone.core.Call.State.toCallState(): CallState {
    return when (this) {
        org.linphone.core.Call.State.IncomingReceived -> CallState.INCOMING
        // Incoming early media already counts as IN_CALL, so only IncomingReceived reports
        // INCOMING.
        org.linphone.core.Call.State.IncomingEarlyMedia,
        org.linphone.core.Call.State.Referred,
        org.linphone.core.Call.State.EarlyUpdating,
        org.linphone.core.Call.State.EarlyUpdatedByRemote,
        org.linphone.core.Call.State.UpdatedByRemote,
        org.linphone.core.Call.State.PausedByRemote,
        org.linphone.core.Call.State.StreamsRunning,
        org.linphone.core.Call.State.Pausing,
        org.linphone.core.Call.State.Connected,
        org.linphone.core.Call.State.Paused,
        org.linphone.core.Call.State.Resuming,
        org.linphone.core.Call.State.Updating -> CallState.IN_CALL
        // All outgoing phases up to ringing report OUTGOING; once Connected or StreamsRunning is
        // reached, the state switches to IN_CALL.
        org.linphone.core.Call.State.OutgoingInit,
        org.linphone.core.Call.State.OutgoingProgress,
        org.linphone.core.Call.State.OutgoingEarlyMedia,
        org.linphone.core.Call.State.OutgoingRinging -> CallState.OUTGOING
        else -> CallState.IDLE
    }
}
