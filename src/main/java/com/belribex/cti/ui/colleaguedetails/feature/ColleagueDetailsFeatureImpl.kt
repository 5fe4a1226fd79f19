/*
 * Builds a stream of ColleagueState for one colleague by combining presence from the colleagues
 * data source with access rights from the ACL repository. getColleagueDetails first computes an
 * initial state synchronously, then registers a listener on the data source. Each avatar or
 * presence event for the same chat rewrites the shared state field and pushes it downstream. The
 * listener is removed when the subscriber cancels, and under backpressure only the newest state is
 * kept.
 */
package com.belribex.cti.ui.colleaguedetails.feature

import android.graphics.Bitmap

import com.belribex.cti.data.Colleague
import com.belribex.cti.data.ColleaguesDataSource
import com.belribex.cti.data.ColleaguesListener
import com.belribex.cti.data.chat.IChat
import com.belribex.cti.data.repository.AclRepository
import com.belribex.cti.service.presence.ColleaguePresence

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter

class ColleagueDetailsFeatureImpl(
    private val colleaguesDataSource: ColleaguesDataSource,
    private val aclRepository: AclRepository
) : ColleagueDetailsFeature {

    /**
     * Single state shared by initState and every listener; each update copies it, so fields an
     * event does not set keep their last value.
     */
    private var state: ColleagueState = ColleagueState()

    override fun getColleagueDetails(colleague: Colleague): Flowable<ColleagueState> {
        initState(colleague)
        // startWith(state) is evaluated here, after initState, so subscribers first receive the
        // state built from the current presence before any listener event.
        return Flowable.create<ColleagueState>({ emitter ->
            val listener = ColleaguesListenerInternal(emitter, colleague as IChat)
            colleaguesDataSource.addListener(listener)
            emitter.setCancellable {
                colleaguesDataSource.removeListener(listener)
            }
        }, BackpressureStrategy.LATEST).startWith(state)
    }

    private fun initState(colleague: Colleague) {
        state = mapToState(colleague, colleaguesDataSource.getColleaguePresence(colleague))
    }

    private fun mapToState(colleague: Colleague?, presence: ColleaguePresence?): ColleagueState {
        val acl = aclRepository.getAcl()
        return state.copy(
            colleague = colleague,
            presence = presence,
            canSeeCalls = colleague?.group.let {
                colleague != null && it != null && acl.seeCalls(it)
            },
            canViewGeo = colleague?.group.let {
                colleague != null && it != null && acl.viewGeo(it)
            }
        )
    }

    private inner class ColleaguesListenerInternal(
        private val emitter: FlowableEmitter<ColleagueState>,
        private val chat: IChat
    ) : ColleaguesListener {
        override fun onAvatarChanged(colleague: Colleague?, avatar: Bitmap?) {
            // A null colleague is treated as applying to this chat, and in that case the previous
            // colleague is kept.
            if (colleague != null && colleague != chat) {
                return
            }
            state = state.copy(colleague = colleague ?: state.colleague)
            emitter.onNext(state)
        }

        override fun onColleagueChanged(colleagues: MutableList<Colleague>?) = Unit

        override fun onPresenceChanged(colleague: Colleague?, presence: ColleaguePresence?) {
            if (colleague != chat) {
                return
            }
            state = mapToState(colleague, presence)
            emitter.onNext(state)
        }

        override fun onSubscriptionsChanged(colleagues: MutableList<Colleague>?) = Unit

        override fun onRosterUpdated() = Unit

    }
}
