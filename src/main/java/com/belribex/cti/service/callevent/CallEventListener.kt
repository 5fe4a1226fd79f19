/*
 * Callback contract for parsed call-event lists and a clear signal.
 */
package com.belribex.cti.service.callevent

interface CallEventListener {
    fun onCallEventReceived(callsInfo: List<CallInfo>)

    fun onCallEventClear()
}
