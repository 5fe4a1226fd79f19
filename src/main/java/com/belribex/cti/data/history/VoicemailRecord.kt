/*
 * Maps a string id to a stored path in voicemail_records.
 */
package com.belribex.cti.data.history

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "voicemail_records")
data class VoicemailRecord(
    @PrimaryKey
    val id: String,
    val path: String
)
