/*
 * Streams the body of a voicemail HTTP response into a local file and reports progress to whoever
 * collects the surrounding flow. It first checks the status code and stores the PBX session in
 * encrypted preferences. It then reads the body in chunks of up to 8 KiB and appends each chunk to
 * the file. After each write it emits a Progress value with the file's length and the total size.
 */
package com.belribex.network

import com.belribex.core.prefs.WxEncryptedSharedPreferences
import com.belribex.network.http.checkResponseStatusCode
import com.belribex.network.http.savePbxSession
import com.belribex.network.models.DownloadState

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.contentLength
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining

import java.io.File

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.io.readByteArray

import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.appendBytes

/**
 * Emits Progress while writing, then one Success or Failure; exceptions other than cancellation are
 * reported through the flow, not rethrown.
 */
suspend fun FlowCollector<DownloadState>.downloadVoiceMailTo(
    httpResponse: HttpResponse,
    encryptedSharedPreferences: WxEncryptedSharedPreferences,
    destFile: File,
) {
    // Every step runs inside runCatching, including the emits, so one failure anywhere becomes a
    // single Failure emission.
    runCatching {
        val checkedResponse = httpResponse.checkResponseStatusCode()
        checkedResponse.savePbxSession(encryptedSharedPreferences)
        val responseChannel = httpResponse.body<ByteReadChannel>()
        // If the channel is already closed, nothing is appended, yet the call still ends in
        // Success.
        if (!responseChannel.isClosedForRead) {
            // Read the body in chunks, appending each to the file and reporting progress
            var readSource = responseChannel.readRemaining(8 * 1024)
            while (true) {
                if (!readSource.exhausted()) {
                    destFile.appendBytes(readSource.readByteArray())
                    // destFile.length() measures the whole file, including any bytes it held
                    // before this call. For a 20000-byte body into an empty file, progress is
                    // 8192, 16384 and then 20000, each out of 20000; the total is -1 when the
                    // length header is missing.
                    emit(DownloadState.Progress(destFile.length(), httpResponse.contentLength() ?: -1L))
                } else {
                    // The loop ends only when the current chunk is used up and the channel has no
                    // more data to read.
                    if (responseChannel.isClosedForRead.not()) {
                        readSource = responseChannel.readRemaining(8 * 1024)
                    } else {
                        break
                    }
                }
            }
        }
    }
        .onSuccess {
            emit(DownloadState.Success(destFile.absolutePath))
        }
        .onFailure {
            // runCatching also catches cancellation, so it is rethrown here to let the coroutine
            // stop instead of emitting Failure.
            if (it is CancellationException) throw it
            emit(DownloadState.Failure(it))
        }
}
