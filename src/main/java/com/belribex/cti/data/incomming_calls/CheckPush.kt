/*
 * Second step: if the push channel reports an incoming call, it turns the starting state into the
 * matching push variant, keeping the GSM marker, then passes on to CheckSip. For any other
 * pushState the state from CheckGSM is forwarded unchanged and stays a SIP variant, which CheckSip
 * turns into INCOMING_HIDE unless SIP itself is incoming.
 */
package com.belribex.cti.data.incomming_calls

import com.belribex.cti.data.source.calls.CallState

@Suppress("MemberVisibilityCanBePrivate")
class CheckPush(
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
        return when (pushState) {
            CallState.INCOMING -> {
                // Only INCOMING_ACTIVITY_GSM_BY_SIP or INCOMING_ACTIVITY_BY_SIP come from
                // CheckGSM. For example, gsmState IN_CALL with pushState INCOMING gives
                // INCOMING_ACTIVITY_GSM_BY_PUSH, while any other state falls to the else and
                // becomes INCOMING_ACTIVITY_BY_PUSH.
                when (currIncomingState) {
                    /**
                     * Если в GSM уже идёт вызов,
                     * переопределяем на [INCOMING_ACTIVITY_GSM_BY_PUSH]
                     */
                    IncomingCallState.INCOMING_ACTIVITY_GSM_BY_SIP -> CheckSip(
                        gsmState,
                        sipState,
                        pushState,
                        visible,
                        isSipDisable,
                        IncomingCallState.INCOMING_ACTIVITY_GSM_BY_PUSH
                    ).check()
                    else -> CheckSip(
                        gsmState,
                        sipState,
                        pushState,
                        visible,
                        isSipDisable,
                        IncomingCallState.INCOMING_ACTIVITY_BY_PUSH
                    ).check()
                }
            }
           else -> CheckSip(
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
