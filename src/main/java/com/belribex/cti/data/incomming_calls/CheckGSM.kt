/*
 * Entry point of the chain: it picks a starting display state from the GSM call state and passes
 * it on through CheckPush, CheckSip, CheckVisible, CheckDisableSip and CheckAndroidVersion. A
 * caller builds it with the five inputs, calls check() and reads the state from the returned
 * object.
 */
package com.belribex.cti.data.incomming_calls

import com.belribex.cti.data.source.calls.CallState

class CheckGSM(
    gsmState: CallState,
    sipState: CallState,
    pushState: CallState,
    visible: Boolean,
    isSipDisable: Boolean
) : CheckState(
    gsmState,
    sipState,
    pushState,
    visible,
    isSipDisable
) {

    override fun check(): CheckState {
        // gsmState IN_CALL selects INCOMING_ACTIVITY_GSM_BY_SIP; every other GSM state starts from
        // INCOMING_ACTIVITY_BY_SIP.
        return when (gsmState) {
            CallState.IN_CALL -> CheckPush(
                gsmState,
                sipState,
                pushState,
                visible,
                isSipDisable,
                IncomingCallState.INCOMING_ACTIVITY_GSM_BY_SIP
            ).check()
            else -> CheckPush(
                gsmState, sipState, pushState, visible, isSipDisable, IncomingCallState.INCOMING_ACTIVITY_BY_SIP
            ).check()
        }
    }

    /**
     * This step holds no chosen state, so it reports INCOMING_HIDE; the decided state comes from
     * the object that check() returns.
     */
    override fun getIncomingCallSate(): IncomingCallState = IncomingCallState.INCOMING_HIDE
}
