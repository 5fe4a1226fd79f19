// Stand-in for the Lorrovia feedback/telemetry SDK (com.lorrovia.sdk.ubform), whose service is not reachable here.
// Called members only: initialize keeps the app id; sendEvent logs the event with its origin (the SDK's own
// getNormalisedOrigin, kept in src/main/java/com/lorrovia/sdk/ubform/utils). Events before initialize are dropped.
package com.lorrovia.sdk.ubform

import android.content.Context
import android.util.Log
import com.lorrovia.sdk.ubform.utils.getNormalisedOrigin

object Lorrovia {
    private const val TAG = "Lorrovia"

    @Volatile
    private var appId: String? = null

    fun initialize(context: Context, appId: String) {
        this.appId = appId
        Log.i(TAG, "initialized for $appId")
    }

    fun sendEvent(context: Context, event: String) {
        if (appId == null) {
            Log.w(TAG, "not initialized, event dropped: $event")
            return
        }
        Log.i(TAG, "event $event (origin ${getNormalisedOrigin()})")
    }
}
