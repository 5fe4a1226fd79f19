/*
 * Three separate call-state channels, GSM, SIP and push, each with a setter and a stream of its
 * states.
 */
package com.belribex.cti.data.source.calls

import io.reactivex.Observable

interface CallStateRepository {
    fun setGsmCallState(state: CallState)
    fun setPushCallState(state: CallState)
    fun setSipCallState(state: CallState)

    val gsmCallStatusObservable: Observable<CallState>
    val sipCallStatusObservable: Observable<CallState>
    val pushCallStatusObservable: Observable<CallState>
}
