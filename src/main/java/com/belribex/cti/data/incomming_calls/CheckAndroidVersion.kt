/*
 * Last step of the incoming-call decision chain: it wraps the state chosen so far in a
 * ResultIncomingState, whose own check() is not called here, so the chain ends with that object.
 * On API 29 (Q) and later the state passes unchanged. Below Q each of the four notification states
 * is swapped for its activity form, keeping the SIP or push source and the GSM marker. The five
 * call inputs are carried into the result unchanged.
 */
package com.belribex.cti.data.incomming_calls

import android.os.Build
import com.belribex.cti.data.source.calls.CallState

class CheckAndroidVersion(
    gsmState: CallState,
    sipState: CallState,
    pushState: CallState,
    visible: Boolean,
    isSipDisable: Boolean,
    val currIncomingState: IncomingCallState
) : CheckState(
    gsmState,
    sipState,
    pushState,
    visible,
    isSipDisable
) {

    /**
     * Reports the state as it arrived at this step, before check() applies any version mapping.
     */
    override fun getIncomingCallSate(): IncomingCallState = currIncomingState

    override fun check(): CheckState {
        // SDK_INT is the runtime API level of the device, so the same inputs can end differently
        // on different devices: INCOMING_NOTIFICATION_BY_SIP stays as is on API 29 but becomes
        // INCOMING_ACTIVITY_BY_SIP on API 28.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ResultIncomingState(
                gsmState,
                sipState,
                pushState,
                visible,
                isSipDisable,
                currIncomingState
            )
        } else {
            /**
             * До Android 10 состояния уведомления заменяются на состояния активити
             */
            when (currIncomingState) {
                // Only the four notification states are remapped; activity states, INCOMING_HIDE,
                // INCOMING_DISABLE_SIP and any other value fall to the else branch and pass
                // through as they are.
                IncomingCallState.INCOMING_NOTIFICATION_GSM_BY_SIP -> ResultIncomingState(
                    gsmState,
                    sipState,
                    pushState,
                    visible,
                    isSipDisable,
                    IncomingCallState.INCOMING_ACTIVITY_GSM_BY_SIP
                )
                IncomingCallState.INCOMING_NOTIFICATION_BY_SIP -> ResultIncomingState(
                    gsmState,
                    sipState,
                    pushState,
                    visible,
                    isSipDisable,
                    IncomingCallState.INCOMING_ACTIVITY_BY_SIP
                )
                IncomingCallState.INCOMING_NOTIFICATION_GSM_BY_PUSH -> ResultIncomingState(
                    gsmState,
                    sipState,
                    pushState,
                    visible,
                    isSipDisable,
                    IncomingCallState.INCOMING_ACTIVITY_GSM_BY_PUSH
                )
                IncomingCallState.INCOMING_NOTIFICATION_BY_PUSH -> ResultIncomingState(
                    gsmState,
                    sipState,
                    pushState,
                    visible,
                    isSipDisable,
                    IncomingCallState.INCOMING_ACTIVITY_BY_PUSH
                )
                else -> ResultIncomingState(
                    gsmState,
                    sipState,
                    pushState,
                    visible,
                    isSipDisable,
                    currIncomingState
                )
            }
        }
    }
}
