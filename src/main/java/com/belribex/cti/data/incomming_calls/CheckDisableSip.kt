/*
 * Fifth step of the chain: when SIP is disabled it collapses every activity and notification state
 * into INCOMING_DISABLE_SIP. Each branch then hands the state to CheckAndroidVersion and returns
 * its check() result, so this step never ends the chain itself.
 */
package com.belribex.cti.data.incomming_calls

import com.belribex.cti.data.source.calls.CallState

@Suppress("MemberVisibilityCanBePrivate")
class CheckDisableSip(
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
        return if (isSipDisable) {
            when (currIncomingState) {
                // All eight states are replaced, push-driven ones included, so a push call is also
                // shown as INCOMING_DISABLE_SIP when isSipDisable is true. INCOMING_HIDE and any
                // other state pass unchanged, and INCOMING_DISABLE_SIP is not remapped by
                // CheckAndroidVersion.
                IncomingCallState.INCOMING_NOTIFICATION_BY_PUSH,
                IncomingCallState.INCOMING_NOTIFICATION_GSM_BY_PUSH,
                IncomingCallState.INCOMING_NOTIFICATION_BY_SIP,
                IncomingCallState.INCOMING_NOTIFICATION_GSM_BY_SIP,
                IncomingCallState.INCOMING_ACTIVITY_GSM_BY_SIP,
                IncomingCallState.INCOMING_ACTIVITY_BY_SIP,
                IncomingCallState.INCOMING_ACTIVITY_GSM_BY_PUSH,
                IncomingCallState.INCOMING_ACTIVITY_BY_PUSH -> CheckAndroidVersion(
                    gsmState,
                    sipState,
                    pushState,
                    visible,
                    isSipDisable,
                    IncomingCallState.INCOMING_DISABLE_SIP
                ).check()
                else -> CheckAndroidVersion(
                    gsmState,
                    sipState,
                    pushState,
                    visible,
                    isSipDisable,
                    currIncomingState
                ).check()
            }
        } else {
            CheckAndroidVersion(
                gsmState, sipState, pushState, visible, isSipDisable, currIncomingState
            ).check()
        }
    }

}
