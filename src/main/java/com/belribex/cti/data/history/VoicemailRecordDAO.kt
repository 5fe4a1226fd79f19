/*
 * Declares the queries for voicemail_records. Inserts replace any row with the same id, and getAll
 * is a Flow that re-emits as the table changes. getByIds and delete each match any of the given
 * ids.
 */
package com.belribex.cti.data.history

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VoicemailRecordDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(vararg record: VoicemailRecord)

    @Query("Select * from voicemail_records")
    fun getAll(): Flow<List<VoicemailRecord>>

    @Query("SELECT * FROM voicemail_records WHERE id in (:ids)")
    suspend fun getByIds(ids: List<String>): List<VoicemailRecord>

    @Query("DELETE FROM voicemail_records WHERE id in (:ids)")
    suspend fun delete(ids: List<String>)
}
