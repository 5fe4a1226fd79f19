/*
 * Base of every chain step: each step holds the same five inputs, and check() returns the object
 * that ends the chain.
 */
package com.belribex.cti.data.incomming_calls

import com.belribex.cti.data.source.calls.CallState

sealed class CheckState(
    val gsmState: CallState,
    val sipState: CallState,
    val pushState: CallState,
    val visible: Boolean,
    val isSipDisable: Boolean
) {
    abstract fun getIncomingCallSate(): IncomingCallState
    abstract fun check(): CheckState
}
