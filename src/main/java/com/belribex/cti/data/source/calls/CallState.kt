/*
 * Four call phases that telephony and SIP call states are mapped to.
 */
package com.belribex.cti.data.source.calls

enum class CallState {
    IDLE,
    IN_CALL,
    INCOMING,
    OUTGOING
}
