/*
 * Runs as WorkManager work that posts one event's input data through the injected AnalyticsAPI,
 * retrying on any failure until the attempt limit is reached.
 */
package com.belribex.cti.data.analytics

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.linphone.oldmediastream.Log

private const val TAG = "LogAnalyticsEventWorker"

private const val MAX_ATTEMPTS = 5

class LogAnalyticsEventWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params), KoinComponent {

    private val api: AnalyticsAPI by inject()

    override suspend fun doWork(): Result {
        return try {
            // Null input values are sent as the string "null" so the map fits the non-null body
            // type.
            val mapData = inputData.keyValueMap.mapValues {
                if (it.value == null) {
                    "null"
                } else {
                    it.value!!
                }
            }
            api.postEvent(mapData)
            Result.success()
        } catch (error: Throwable) {
            Log.e("$TAG => Post log event failed: $error")
            // runAttemptCount starts at 0, so failures on attempts 0 to 4 are retried and the
            // sixth failing run ends as a failure.
            if (runAttemptCount < MAX_ATTEMPTS) {
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }

}
