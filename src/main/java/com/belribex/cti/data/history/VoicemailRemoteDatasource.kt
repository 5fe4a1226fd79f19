/*
 * Talks to the PBX about voicemail: it fetches records for several extensions in parallel, marks
 * them as read, deletes them and streams a download. Each operation builds a fresh API client from
 * the factory when it is called, so calls share no client state. Failures are logged. Mark and
 * delete hand them back as a Result, while the fetch turns them into an empty page or a null
 * result.
 */
package com.belribex.cti.data.history

import android.util.Log
import com.belribex.network.PbxApi
import com.belribex.network.http.HttpException
import com.belribex.network.models.DownloadState
import com.belribex.network.models.PbxVoiceMail
import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

class VoicemailRemoteDatasource(
    private val pbxApiFactory: () -> PbxApi,
) {

    /**
     * Returns the records of all extensions flattened in input order, or null if any extension
     * failed with a non-HTTP error; an empty extension list gives an empty list, not null.
     */
    suspend fun fetchAllEvents(voicemailExtensions: List<String>): List<PbxVoiceMail>? = coroutineScope {
        val api = pbxApiFactory()
        voicemailExtensions.map { extension ->
            async {
                // A failing extension is logged and nothing is thrown. One that the PBX refuses
                // (an HTTP error) yields an empty list; any other failure, such as the network
                // being down, makes the whole fetch null.
                runCatching {
                    api.fetchCallGroupsVoiceMails(extension).result.records
                }.onFailure { err ->
                    Log.e(TAG, "Fetching all voicemails failed: $err", err)
                }.getOrElse { err -> if (err is HttpException) emptyList() else null }
            }
        }.awaitAll().let { pages -> if (null in pages) null else pages.filterNotNull().flatten() }
    }

    suspend fun markAsRead(extension: String, ids: List<String>): Result<Unit> {
        val api = pbxApiFactory()
        val result = runCatching {
            // Duplicate ids collapse into one through toSet before the call.
            api.markCallGroupsVoiceMailsAsRead(extension, ids.toSet())
        }
        result.onFailure { Log.e(TAG, "Mark voicemail as read failed", it) }
        return result
    }

    suspend fun delete(extension: String, ids: List<String>): Result<Unit> {
        val api = pbxApiFactory()
        val result = runCatching {
            api.deleteCallGroupsVoiceMails(extension, ids.toSet())
        }
        result.onFailure { Log.e(TAG, "Delete voicemail failed", it) }
        return result
    }

    fun downloadVoicemail(path: String, destination: File): Flow<DownloadState> = flow {
        // The flow is cold: the client is created and the download starts only when a collector
        // starts, once for each collection.
        emitAll(pbxApiFactory().downloadVoiceMail(path, destination))
    }

    companion object {
        private const val TAG = "VoicemailRemoteDatasource"
    }
}
