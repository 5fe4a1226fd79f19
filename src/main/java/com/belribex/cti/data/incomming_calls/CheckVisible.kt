/*
 * Fourth step: when visible is false it swaps each activity state for the matching notification
 * state, keeping the SIP or push source and the GSM marker. When visible is true the state passes
 * unchanged. In both cases the state goes on to CheckDisableSip, and this step returns that
 * result.
 */
package com.belribex.cti.data.incomming_calls

import com.belribex.cti.data.source.calls.CallState

@Suppress("MemberVisibilityCanBePrivate")
class CheckVisible(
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

    override fun getIncomingCallSate(): IncomingCallState = currIncomingState

    override fun check(): CheckState {
        return if (visible) {
            CheckDisableSip(gsmState, sipState, pushState, visible, isSipDisable, currIncomingState).check()
        } else {
            // Example: visible false with INCOMING_ACTIVITY_BY_PUSH gives
            // INCOMING_NOTIFICATION_BY_PUSH here. Below API 29, CheckAndroidVersion turns it back
            // into INCOMING_ACTIVITY_BY_PUSH, so the notification form survives only on Q and
            // later, and only if SIP is not disabled.
            when (currIncomingState) {
                IncomingCallState.INCOMING_ACTIVITY_GSM_BY_SIP -> CheckDisableSip(
                    gsmState,
                    sipState,
                    pushState,
                    visible,
                    isSipDisable,
                    IncomingCallState.INCOMING_NOTIFICATION_GSM_BY_SIP
                ).check()
                IncomingCallState.INCOMING_ACTIVITY_BY_SIP -> CheckDisableSip(
                    gsmState,
                    sipState,
                    pushState,
                    visible,
                    isSipDisable,
                    IncomingCallState.INCOMING_NOTIFICATION_BY_SIP
                ).check()
                IncomingCallState.INCOMING_ACTIVITY_GSM_BY_PUSH -> CheckDisableSip(
                    gsmState,
                    sipState,
                    pushState,
                    visible,
                    isSipDisable,
                    IncomingCallState.INCOMING_NOTIFICATION_GSM_BY_PUSH
                ).check()
                IncomingCallState.INCOMING_ACTIVITY_BY_PUSH -> CheckDisableSip(
                    gsmState,
                    sipState,
                    pushState,
                    visible,
                    isSipDisable,
                    IncomingCallState.INCOMING_NOTIFICATION_BY_PUSH
                ).check()
                else -> {
                    // INCOMING_HIDE and any state without an activity form are forwarded
                    // unchanged.
                    CheckDisableSip(
                        gsmState,
                        sipState,
                        pushState,
                        visible,
                        isSipDisable,
                        currIncomingState
                    ).check()
                }
            }
        }
    }

}
