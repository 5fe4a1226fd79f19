/*
 * Contract for a single call-state channel: push a state in, observe the stream.
 */
package com.belribex.cti.data.source.calls

import io.reactivex.Observable

interface CallStateDataSource {
    fun setState(state: CallState)
    val callStatusObservable: Observable<CallState>
}
