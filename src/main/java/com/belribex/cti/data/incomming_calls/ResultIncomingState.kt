/*
 * The final step of the CheckState chain: it holds the chosen IncomingCallState, check() returns
 * the step itself, and getIncomingCallSate returns the stored state.
 */
package com.belribex.cti.data.incomming_calls

import com.belribex.cti.data.source.calls.CallState

class ResultIncomingState(gsmState: CallState,
                          sipState: CallState,
                          pushState: CallState,
                          visible: Boolean,
                          isSipDisable: Boolean,
                          private val currIncomingState: IncomingCallState)
    : CheckState(gsmState, sipState, pushState, visible, isSipDisable) {

    override fun check(): CheckState {
        return this
    }

    override fun getIncomingCallSate(): IncomingCallState {
        return currIncomingState
    }
}
