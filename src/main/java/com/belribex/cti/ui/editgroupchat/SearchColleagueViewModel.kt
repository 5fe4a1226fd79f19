/*
 * Debounces colleague searches and loads recent colleagues, publishing name-sorted lists through
 * LiveData; each search cancels the previous job so only the newest query publishes.
 */
package com.belribex.cti.ui.editgroupchat

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belribex.cti.data.Colleague
import com.belribex.cti.data.repository.ColleagueRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SearchColleagueViewModel(
    private val colleagueRepository: ColleagueRepository = ColleagueRepository(),
) : ViewModel() {
    companion object {
        const val MIN_QUERY_LENGTH = 1
        const val SEARCH_DELAY_MS = 300L
    }

    private var searchJob: Job? = null

    val recentColleagues = MutableLiveData<List<Colleague>?>()
    val searchColleagueResult = MutableLiveData<List<Colleague>?>()

    fun search(query: String) {
        // Cancelling first means even a too-short query stops an earlier pending search from
        // publishing.
        searchJob?.cancel()

        if (query.length < MIN_QUERY_LENGTH) return

        searchJob = viewModelScope.launch {
            runCatching {
                // Waiting here lets the next keystroke cancel this job before the repository is
                // queried.
                delay(SEARCH_DELAY_MS)

                val result = colleagueRepository.performSearch(query)

                if (isActive) {
                    searchColleagueResult.value = result.sortedBy { it.name }
                }
            }.onFailure {
                // Cancellation is rethrown so a superseded search does not overwrite results with
                // an empty list.
                if (it is CancellationException) throw it
                it.printStackTrace()
                searchColleagueResult.value = emptyList()
            }
        }
    }

    /**
     * Returns empty on the first call while the load runs, so callers must observe
     * recentColleagues for the result.
     */
    fun getRecentColleagueList(): List<Colleague> = recentColleagues.value ?: run {
        loadRecentColleagueList()
        emptyList()
    }

    fun loadRecentColleagueList(): Job {
        return viewModelScope.launch {
            recentColleagues.value =
                colleagueRepository.loadRecentColleagueList().filter { !it.isKite() }
                    .sortedBy { it.name }
        }
    }
}
