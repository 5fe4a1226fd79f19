/*
 * Feeds one LiveData of colleague presence from two paths: pushed changes from the colleagues data
 * source and one-off lookups through loadPresence. The model registers as a listener when created
 * and unregisters when cleared. Both paths publish the same pair type, so observers cannot tell
 * which path a value came from.
 */
package com.belribex.cti.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belribex.cti.data.Colleague
import com.belribex.cti.data.ColleaguesDataSource
import com.belribex.cti.data.ColleaguesListenerDefault
import com.belribex.cti.data.repository.PresenceRepository
import com.belribex.cti.service.ObserverService
import com.belribex.cti.service.presence.ColleaguePresence
import com.belribex.cti.util.launchSilent

class PresenceViewModel(
    private val colleaguesDataSource: ColleaguesDataSource = ObserverService.instance.colleaguesDataSource,
    private val presenceRepository: PresenceRepository = PresenceRepository(colleaguesDataSource)
) : ViewModel(), ColleaguesListenerDefault {

    val colleaguePresenceData = MutableLiveData<Pair<Colleague, ColleaguePresence>>()

    init {
        colleaguesDataSource.addListener(this)
    }

    /**
     * Without removal, the data source would keep a reference to this cleared model and keep
     * posting to it.
     */
    override fun onCleared() {
        colleaguesDataSource.removeListener(this)
    }

    override fun onPresenceChanged(colleague: Colleague, presence: ColleaguePresence) {
        val presenceValue = presence ?: return
        colleague?.let {
            // postValue may be called from any thread.
            colleaguePresenceData.postValue(Pair(it, presenceValue))
        }
    }

    fun loadPresence(colleague: Colleague) {
        viewModelScope.launchSilent {
            val presence = presenceRepository.getPresence(colleague)
            // A null lookup result leaves the last published presence unchanged.
            presence?.run { colleaguePresenceData.value = Pair(colleague, presence) }
        }
    }
}
