/*
 * Keeps the latest call state in a BehaviorSubject that starts at IDLE; setState emits, and each
 * new subscriber first receives the current state.
 */
package com.belribex.cti.data.source.calls

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

internal class CallStateDataSourceImpl : CallStateDataSource {
    val publish: BehaviorSubject<CallState> = BehaviorSubject.createDefault(CallState.IDLE)

    override fun setState(state: CallState) {
        publish.onNext(state)
    }

    override val callStatusObservable: Observable<CallState>
        get() = publish
}
