/*
 * Room DAO that reads, replaces and deletes Voicemail rows. The full list comes either from a
 * one-shot suspend call or from a Flow that re-emits when the table changes.
 */
package com.belribex.cti.data.history

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VoicemailDAO {

    /**
     * Unviewed first, then newest first; rows whose time failed to parse (0) come last in each group.
     */
    @Query("SELECT * FROM voicemails ORDER BY viewed ASC, timeMs DESC")
    suspend fun getAllVoicemails(): List<Voicemail>

    @Query("SELECT * FROM voicemails ORDER BY viewed ASC, timeMs DESC")
    fun getAllVoicemailsFlow(): Flow<List<Voicemail>>

    /**
     * messageId is indexed but not unique, so LIMIT 1 returns at most one of the matching rows.
     */
    @Query("SELECT * FROM voicemails WHERE messageId = :messageId LIMIT 1")
    suspend fun getByMessageId(messageId: String): Voicemail?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllEvents(events: List<Voicemail>)

    /**
     * With an empty list no rows match, so nothing is deleted.
     */
    @Query("DELETE FROM voicemails WHERE messageId IN (:messageIds)")
    suspend fun deleteByMessageIds(messageIds: List<String>)

    @Query("DELETE FROM voicemails")
    suspend fun deleteAll()
}
