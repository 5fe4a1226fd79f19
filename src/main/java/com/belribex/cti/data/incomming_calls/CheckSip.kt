/*
 * Third step: decides from sipState whether the call is shown as SIP, as push, or hidden, then
 * passes the state to CheckVisible. An incoming SIP call takes priority and turns push states back
 * into SIP ones, keeping the GSM marker. Without one, only push states survive, so a call not
 * marked as push by CheckPush ends as INCOMING_HIDE.
 */
package com.belribex.cti.data.incomming_calls

import com.belribex.cti.data.source.calls.CallState

@Suppress("MemberVisibilityCanBePrivate")
class CheckSip(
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
        return when (sipState) {
            CallState.INCOMING -> {
                // When SIP and push both report INCOMING, SIP wins: with gsmState IN_CALL the
                // state arrives as INCOMING_ACTIVITY_GSM_BY_PUSH and leaves as
                // INCOMING_ACTIVITY_GSM_BY_SIP.
                when (currIncomingState) {
                    /**
                     * Если в GSM уже идёт вызов,
                     * переопределяем на [INCOMING_ACTIVITY_GSM_BY_SIP]
                     */
                    IncomingCallState.INCOMING_ACTIVITY_GSM_BY_PUSH -> CheckVisible(
                        gsmState,
                        sipState,
                        pushState,
                        visible,
                        isSipDisable,
                        IncomingCallState.INCOMING_ACTIVITY_GSM_BY_SIP
                    ).check()
                    // SIP states that arrive here, because pushState was not INCOMING, fall to the
                    // else branch and pass unchanged.
                    IncomingCallState.INCOMING_ACTIVITY_BY_PUSH -> CheckVisible(
                        gsmState,
                        sipState,
                        pushState,
                        visible,
                        isSipDisable,
                        IncomingCallState.INCOMING_ACTIVITY_BY_SIP
                    ).check()
                    else -> CheckVisible(
                        gsmState,
                        sipState,
                        pushState,
                        visible,
                        isSipDisable,
                        currIncomingState
                    ).check()
                }
            }
            else -> {
                /**
                 * Нет входящего по SIP: состояния по push сохраняются, иначе скрываем
                 */
                when (currIncomingState) {
                    // Example with gsmState not IN_CALL and sipState not INCOMING: pushState
                    // INCOMING gives INCOMING_ACTIVITY_BY_PUSH, which is kept. Otherwise the state
                    // is still INCOMING_ACTIVITY_BY_SIP and becomes INCOMING_HIDE.
                    IncomingCallState.INCOMING_ACTIVITY_GSM_BY_PUSH -> CheckVisible(
                        gsmState,
                        sipState,
                        pushState,
                        visible,
                        isSipDisable,
                        IncomingCallState.INCOMING_ACTIVITY_GSM_BY_PUSH
                    ).check()
                    IncomingCallState.INCOMING_ACTIVITY_BY_PUSH -> CheckVisible(
                        gsmState,
                        sipState,
                        pushState,
                        visible,
                        isSipDisable,
                        IncomingCallState.INCOMING_ACTIVITY_BY_PUSH
                    ).check()
                    else -> CheckVisible(
                        gsmState,
                        sipState,
                        pushState,
                        visible,
                        isSipDisable,
                        IncomingCallState.INCOMING_HIDE
                    ).check()
                }
            }
        }
    }

}
