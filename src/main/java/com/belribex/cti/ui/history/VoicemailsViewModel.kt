/*
 * Holds the state of the voicemail history screen. It combines the repository's voicemails with a
 * selection set, per-message download progress and the id of the message now playing into one list
 * of UI models. Bulk actions work on the selection: they group it by extension, run one repository
 * call per extension, and then clear it. Playback needs a local file, so a missing file is
 * downloaded first and played once the download succeeds.
 */
package com.belribex.cti.ui.history

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.belribex.PbxHelper
import com.belribex.cti.data.analytics.Analytics
import com.belribex.cti.data.analytics.AnalyticsEvent
import com.belribex.cti.data.history.VoicemailRepository
import com.belribex.network.models.DownloadState
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

class VoicemailsViewModel(
    private val analytics: Analytics,
    internal val voicemailRepository: VoicemailRepository,
    private val voicemailMediaPlayer: VoicemailMediaPlayer,
    private val context: Application,
) : ViewModel() {

    companion object {
        private const val TAG = "VoicemailsViewModel"
    }

    /**
     * Selection entries are (voicemailExtension, messageId) pairs, so the same message id under
     * two extensions counts as two separate entries.
     */
    private val _selectedEvents = MutableStateFlow<Set<Pair<String, String>>>(emptySet())
    val selectedEvents get() = _selectedEvents.asStateFlow()
    private val downloadStatesFlow = MutableStateFlow<Map<String, DownloadState.Progress>>(emptyMap())
    /**
     * An empty string means nothing is playing, because no message id equals it.
     */
    private val playingVoicemailIdFlow = MutableStateFlow<String>("")
    /**
     * Any emission from the four sources rebuilds the whole UI list. For example, one progress
     * update for message "a" remaps every voicemail, and only "a" gets a download state.
     */
    val events = combine(
        voicemailRepository.getAllVoicemailsWithRecords(),
        selectedEvents,
        downloadStatesFlow,
        playingVoicemailIdFlow
    ) { voicemails, selectedVoicemails, downloadStates, playingVoicemailId ->
        voicemails.map {
            it.toUiModel(
                selected = selectedVoicemails.contains(it.voicemail.voicemailExtension to it.voicemail.messageId),
                isPlaying = playingVoicemailId == it.voicemail.messageId,
                downloadState = downloadStates[it.voicemail.messageId]
            )
        }
    }
    /**
     * Row count for observers, derived from the same combined flow.
     */
    val eventsCount = events.map { it.size }.asLiveData()

    private var functionKeys: Map<String, String> = emptyMap()
    fun setFunctionKeys(keys: List<PbxHelper.FunctionKey>) {
        // Only keys of type "VM" are kept, mapped from value to title. If two keys share a value,
        // the later title wins.
        functionKeys = keys
            .filter { it.keyType == "VM" }
            .associate { it.value to it.title }

        // The fetch is launched after `functionKeys` is replaced, so it uses the new keys.
        viewModelScope.launch { fetchVoicemails() }
    }

    suspend fun fetchVoicemails() {
        Log.d(TAG, "Fetching voicemails for function keys: $functionKeys")
        voicemailRepository.fetchVoicemails(functionKeys)
    }

    fun selectAllVoicemails() {
        viewModelScope.launch {
            // Selects what the repository holds at this moment; voicemails that arrive later are
            // not added. The analytics event below is logged right away, before this coroutine
            // finishes.
            val allVoicemails = voicemailRepository.getAllVoicemails()
            _selectedEvents.update { allVoicemails.map { it.voicemailExtension to it.messageId }.toSet() }
        }
        analytics.logEvent(AnalyticsEvent("History_CG_Select_All"))
    }

    fun unselectAllVoicemails() {
        _selectedEvents.value = emptySet()
        analytics.logEvent(AnalyticsEvent("History_CG_Deselect_All"))
    }

    fun selectVoicemail(voicemailExtension: String, messageId: String) {
        _selectedEvents.update { it + (voicemailExtension to messageId) }
        analytics.logEvent(AnalyticsEvent("History_CG_Select"))
    }

    fun unselectVoicemail(voicemailExtension: String, messageId: String) {
        _selectedEvents.update { it - (voicemailExtension to messageId) }
        analytics.logEvent(AnalyticsEvent("History_CG_Deselect"))
    }

    fun markSelectedVoicemailsAsRead() {
        viewModelScope.launch {
            // The selection is cleared only after every per-extension action has finished. If one
            // throws, `coroutineScope` cancels the others and the clear is skipped.
            doActionWithSelectedItems { voicemailExtension, messageIds ->
                voicemailRepository.markVoicemailsAsRead(voicemailExtension, messageIds)
            }
            _selectedEvents.value = emptySet()
        }
        analytics.logEvent(AnalyticsEvent("History_CG_SelectedSeen"))
    }

    fun deleteSelectedItems() {
        viewModelScope.launch {
            doActionWithSelectedItems { voicemailExtension, messageIds ->
                voicemailRepository.deleteVoicemails(voicemailExtension, messageIds)
            }
            _selectedEvents.value = emptySet()
        }
        analytics.logEvent(AnalyticsEvent("History_CG_SelectedDeleted"))
    }

    // Groups the selection by extension and runs the action for each group concurrently
    private suspend fun doActionWithSelectedItems(action: suspend (voicemailExtension: String, messageIds: List<String>) -> Unit) {
        // Example: the selection {(101,a),(101,b),(102,c)} launches two children, one for 101 with
        // [a,b] and one for 102 with [c]. `joinAll` waits for both.
        coroutineScope {
            selectedEvents.value
                .groupBy(
                    keySelector = { it.voicemailExtension },
                    valueTransform = { it.messageId }
                )
                .map { (voicemailExtension, messageIds) ->
                    launch { action.invoke(voicemailExtension, messageIds.toList()) }
                }
                .joinAll()
        }
    }

    fun markVoicemailAsRead(voicemailExtension: String, id: String) {
        viewModelScope.launch {
            voicemailRepository.markVoicemailsAsRead(voicemailExtension, listOf(id))
        }
    }

    fun deleteVoicemail(voicemailExtension: String, id: String) {
        viewModelScope.launch {
            voicemailRepository.deleteVoicemails(voicemailExtension, listOf(id))
        }
    }

    fun downloadVoicemail(voicemailExtension: String, messageId: String) {
        viewModelScope.launch {
            // `catch` logs the error and ends the flow. `firstOrNull` then gives the first
            // non-progress state, or null if the flow ended or failed first. Progress values are
            // stored under the message id for the rows to show.
            val result = voicemailRepository.downloadVoicemailRecord(context, messageId)
                .catch { error -> Log.e(TAG, "Downloading voicemail failed: $error") }
                .onEach { progress -> if (progress is DownloadState.Progress) downloadStatesFlow.update { it + (messageId to progress) } }
                .filterNot { it is DownloadState.Progress }
                .firstOrNull()
            // The progress entry is removed whatever the outcome, so the row stops showing a
            // download.
            downloadStatesFlow.update { it - messageId }
            if (result is DownloadState.Success) {
                // Only a successful download starts playback, using the path the download
                // reported.
                playVoicemail(voicemailExtension, messageId, result.filePath)
            }
        }
    }

    fun playVoicemail(voicemailExtension: String, messageId: String, filePath: String) {
        // With no local file, the download path takes over; on success it calls back into this
        // method.
        if (!File(filePath).exists()) {
            downloadVoicemail(voicemailExtension, messageId)
            return
        }
        runCatching {
            // Stops any current playback first, so only one voicemail plays at a time.
            voicemailMediaPlayer.stopPlayback()
            voicemailMediaPlayer.startPlayback(context, filePath, object : VoicemailMediaPlayer.PlaybackCompleteListener {
                override fun onPaybackComplete() {
                    // On completion the playing id is reset, so the row no longer shows as
                    // playing.
                    playingVoicemailIdFlow.update { "" }
                }
            })
            // Reached only if `startPlayback` did not throw. On failure, neither the playing id
            // nor the read mark changes.
            playingVoicemailIdFlow.update { messageId }
            markVoicemailAsRead(voicemailExtension, messageId)
        }.onFailure { Log.e(TAG, "Could not start playing voicemail: $it") }
        // Logged even when the file was missing or playback failed to start.
        analytics.logEvent(AnalyticsEvent("History_CG_PlayRecord", "start"))
    }

    fun stopPlayingVoicemail() {
        playingVoicemailIdFlow.update { "" }
        voicemailMediaPlayer.stopPlayback()
        analytics.logEvent(AnalyticsEvent("History_CG_PlayRecord", "stop"))
    }
}

/**
 * File-private names for the selection pair, used by the grouping above.
 */
private val Pair<String, String>.voicemailExtension get() = first
private val Pair<String, String>.messageId get() = second
