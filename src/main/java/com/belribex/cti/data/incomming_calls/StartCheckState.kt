package com.belribex.cti.data.incomming_calls

import com.belribex.cti.data.source.calls.CallState

/**
 * The entry step of the chain, built by calcCurrentState.
 */
class StartCheckState(
    gsmState: CallState,
    sipState: CallState,
    pushState: CallState,
    visible: Boolean,
    isSipDisable: Boolean
) : CheckState(gsmState, sipState, pushState, visible, isSipDisable) {

    /**
     * Returns INCOMING_HIDE for a step that has not yet been checked.
     */
    override fun getIncomingCallSate(): IncomingCallState =
        IncomingCallState.INCOMING_HIDE

    /**
     * Passes the same five inputs to CheckGSM and returns whatever its check yields.
     */
    override fun check(): CheckState {

        return CheckGSM(gsmState, sipState, pushState, visible, isSipDisable).check()
    }
}
