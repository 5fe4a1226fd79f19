/*
 * Immutable state for one voicemail row. Its generated equals drives DiffUtilCallback's content
 * check, while messageId identifies the row.
 */
package com.belribex.cti.ui.history

data class VoicemailUiModel(
    val voicemailExtension: String,
    val messageId: String,
    val name: String,
    val phone: String,
    val groupName: String,
    val timeText: String,
    val durationText: String?,
    val selected: Boolean,
    val viewed: Boolean,
    val isVoicemail: Boolean,
    val isDownloaded: Boolean,
    val isDownloading: Boolean,
    val downloadProgress: Float,
    val isPlaying: Boolean,
    val remotePath: String?,
    val localPath: String?,
)
