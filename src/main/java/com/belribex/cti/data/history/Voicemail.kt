package com.belribex.cti.data.history

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The (viewed, timeMs) index matches the ordering used by the DAO list queries.
 */
@Entity(tableName = "voicemails", indices = [Index("viewed", "timeMs"), Index("messageId")])
data class Voicemail(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val messageId: String,
    val voicemailExtension: String,
    val viewed: Boolean,
    val callerId: String,
    val name: String,
    val phone: String,
    val groupName: String,
    val timeMs: Long,
    val isVoicemail: Boolean,
    val duration: Int?,
    val remotePath: String?
)
