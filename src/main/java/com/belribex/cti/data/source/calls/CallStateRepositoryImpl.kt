/*
 * Backs each channel with its own CallStateDataSourceImpl, so setting one channel never changes
 * the others. Each stream starts at IDLE and replays its latest state to new subscribers.
 */
package com.belribex.cti.data.source.calls

import io.reactivex.Observable

internal class CallStateRepositoryImpl : CallStateRepository {
    /**
     * Created together with the repository, so observers that subscribe before any setter call
     * still receive IDLE.
     */
    private val gsmCallsDataSource = CallStateDataSourceImpl()
    private val sipCallsDataSource = CallStateDataSourceImpl()
    private val pushCallsDataSource = CallStateDataSourceImpl()

    override fun setGsmCallState(state: CallState) {
        gsmCallsDataSource.setState(state)
    }

    override fun setSipCallState(state: CallState) {
        sipCallsDataSource.setState(state)
    }

    override val gsmCallStatusObservable: Observable<CallState>
        get() = gsmCallsDataSource.callStatusObservable

    override val sipCallStatusObservable: Observable<CallState>
        get() = sipCallsDataSource.callStatusObservable

    override fun setPushCallState(state: CallState) {
        pushCallsDataSource.setState(state)
    }

    override val pushCallStatusObservable: Observable<CallState>
        get() = pushCallsDataSource.callStatusObservable
}
