/*
 * Turns an analytics event into a background upload. The mapper either rejects the event or adds
 * identifying fields to it. The merged map is then flattened into WorkManager input data, and a
 * one-time LogAnalyticsEventWorker is enqueued to post it once a network connection is available.
 */
package com.belribex.cti.data.analytics

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import javax.inject.Inject

class Analytics @Inject constructor(
    private val context: Context,
    private val mapper: AnalyticsMapper,
) {

    fun logEvent(event: AnalyticsEvent) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // A null result means the mapper refused the event, so no work is enqueued.
        val restrictedData = mapper.mapEventToData(event) ?: return

        val inputData = Data.Builder().apply {
            restrictedData.forEach { (key, value) ->
                when (value) {
                    is String -> {
                        putString(key, value)
                    }
                    is Int -> {
                        putInt(key, value)
                    }
                    is Boolean -> {
                        // Booleans are stored as 1 or 0, so the worker posts true as the number 1.
                        putInt(key, if (value) 1 else 0)
                    }
                    else -> {
                        // Any other type is sent as its string form; for example, a Double 1.5
                        // becomes "1.5".
                        putString(key, value.toString())
                    }
                }
            }
        }.build()

        val workRequest = OneTimeWorkRequestBuilder<LogAnalyticsEventWorker>()
            .setConstraints(constraints)
            .setInputData(inputData)
            .build()

        WorkManager.getInstance(context).enqueue(workRequest)
    }

}
