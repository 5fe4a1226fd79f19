/*
 * Turns a stored voicemail and its optional downloaded record into a list row model, formatting
 * time and duration and deriving the download and playback flags.
 */
package com.belribex.cti.ui.history

import android.text.format.DateUtils

import com.belribex.cti.data.history.VoicemailWithRecord
import com.belribex.network.models.DownloadState

import java.io.File
import java.text.DateFormat

fun VoicemailWithRecord.toUiModel(
    selected: Boolean,
    isPlaying: Boolean,
    downloadState: DownloadState.Progress?
): VoicemailUiModel {
    // Shows only the time for messages from today and only the date for older ones.
    val timeText =
        DateUtils.formatSameDayTime(
            voicemail.timeMs,
            System.currentTimeMillis(),
            DateFormat.SHORT,
            DateFormat.SHORT
        )

    // Duration is taken as seconds, so 125 becomes "2:05"; a null duration stays null.
    val durationText = voicemail.duration?.toLong()?.let(DateUtils::formatElapsedTime)

    // isDownloaded checks the file on disk each time the model is mapped. Progress is loaded over
    // total times 100, so 512 of 2048 bytes gives 25.0; with no download it is 0.
    return VoicemailUiModel(
        voicemailExtension = voicemail.voicemailExtension,
        messageId = voicemail.messageId,
        name = voicemail.name,
        phone = voicemail.phone,
        groupName = voicemail.groupName,
        timeText = timeText.toString(),
        durationText = durationText,
        selected = selected,
        viewed = voicemail.viewed,
        isVoicemail = voicemail.isVoicemail,
        isDownloaded = record?.path?.let(::File)?.exists() ?: false,
        isDownloading = downloadState != null,
        downloadProgress = downloadState?.run { loadedBytes.toDouble() / totalBytes * 100f }
            ?.toFloat() ?: 0f,
        isPlaying = isPlaying,
        remotePath = voicemail.remotePath,
        localPath = record?.path,
    )
}
