package com.belribex.network.models

/**
 * States of a download: Progress while bytes arrive (totalBytes is -1 when unknown), then one
 * Success with the written file's path or one Failure.
 */
sealed class DownloadState {
    data class Progress(val loadedBytes: Long, val totalBytes: Long) : DownloadState()
    data class Success(val filePath: String) : DownloadState()
    data class Failure(val throwable: Throwable) : DownloadState()
}
