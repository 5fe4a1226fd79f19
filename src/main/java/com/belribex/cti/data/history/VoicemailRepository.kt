/*
 * Keeps a local Room copy of voicemails in step with a remote datasource, and manages the audio
 * files downloaded for them. Fetching replaces all stored voicemails. Reading joins voicemail rows
 * with download records by message id. Downloading streams progress into a temp cache file and
 * records its path on success. Deleting works remotely first, then on local rows, files and
 * records. The two DAO fields at the end serve the read, download and delete paths.
 */
package com.belribex.cti.data.history

import android.content.Context
import android.os.Environment
import androidx.room.withTransaction
import com.belribex.cti.data.room.AppDatabase
import com.belribex.network.models.DownloadState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext

class VoicemailRepository(
    private val appDatabase: AppDatabase,
    private val voicemailRemoteDatasource: VoicemailRemoteDatasource
) {

    /**
     * Each fetched event is tagged with its origin mailbox and the value functionKeys maps that
     * mailbox to. The map's keys also decide which mailboxes are requested.
     */
    suspend fun fetchVoicemails(functionKeys: Map<String, String>) {
        val events = voicemailRemoteDatasource
            .fetchAllEvents(functionKeys.keys.toList())
            ?.map { event ->
                event.toCallGroupsEvent(
                    event.originMailbox.toString(),
                    functionKeys[event.originMailbox].toString()
                )
            } ?: return
        // Replace the locally stored voicemails with the fetched ones in a single transaction. A
        // fetch that could not reach the PBX keeps them.
        appDatabase.voicemailDAO().run {
            appDatabase.withTransaction {
                deleteAll()
                insertAllEvents(events)
            }
        }
    }

    suspend fun getAllVoicemails(): List<Voicemail> {
        return voicemailDao.getAllVoicemails()
    }

    /**
     * Re-emits whenever either table changes, and a voicemail with no downloaded record is paired
     * with null. For example, three voicemails and one record give three items, two of them with
     * null.
     */
    fun getAllVoicemailsWithRecords(): Flow<List<VoicemailWithRecord>> = flow {
        emitAll(
            combine(
                voicemailDao.getAllVoicemailsFlow(),
                voicemailRecordDao.getAll()
                    .map { records ->
                        records.associateBy { it.id }
                    }
            ) { voicemails, records ->
                voicemails.map {
                    VoicemailWithRecord(it, records[it.messageId])
                }
            }
        )
    }

    suspend fun markVoicemailsAsRead(voicemailExtension: String, ids: List<String>) {
        voicemailRemoteDatasource.markAsRead(voicemailExtension, ids)
    }

    fun downloadVoicemailRecord(context: Context, messageId: String): Flow<DownloadState> = flow {
        val voicemail = voicemailDao.getByMessageId(messageId)
        val remotePath = voicemail?.remotePath
        // Without a stored remote path the flow completes without emitting anything, so collectors
        // see no download state at all.
        if (remotePath.isNullOrEmpty()) return@flow

        val destinationFile = createDestinationFile(context)
        emitAll(
            voicemailRemoteDatasource.downloadVoicemail(
                path = remotePath,
                destination = destinationFile
            ).onEach { state ->
                when (state) {
                    is DownloadState.Progress -> {}
                    is DownloadState.Success -> {
                        // The record stores the temp file's absolute path, which the combined
                        // voicemail flow and deleteVoicemails later read. On Failure the partially
                        // written file is removed instead.
                        voicemailRecordDao.insertAll(
                            VoicemailRecord(messageId, destinationFile.absolutePath)
                        )
                    }
                    is DownloadState.Failure -> destinationFile.delete()
                }
            }
        )
    }

    private suspend fun createDestinationFile(context: Context): File = withContext(Dispatchers.IO) {
        File.createTempFile("voicemail", ".mp3", getCacheDir(context))
    }

    private fun getCacheDir(context: Context): File {
        return if (isExternalStorageWritable()) {
            // externalCacheDir can be null even when storage reports mounted, so the internal
            // cache is the fallback.
            context.externalCacheDir ?: context.cacheDir
        } else {
            context.cacheDir
        }
    }
    private fun isExternalStorageWritable(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }
    suspend fun deleteVoicemails(voicemailExtension: String, ids: List<String>) {
        // The remote delete runs first, so if it fails, the local rows and files stay in place.
        if (voicemailRemoteDatasource.delete(voicemailExtension, ids).isFailure) return
        voicemailDao.deleteByMessageIds(ids)
        // File paths are read from the records before those records are deleted on the next line.
        // Reversing the order would leave the files on disk with nothing pointing to them.
        voicemailRecordDao.getByIds(ids).forEach { record ->
            File(record.path).delete()
        }
        voicemailRecordDao.delete(ids)
    }

    private val voicemailDao = appDatabase.voicemailDAO()
    private val voicemailRecordDao = appDatabase.voicemailRecordDAO()
}
