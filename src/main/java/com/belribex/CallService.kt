/*
 * Keeps a foreground service with an ongoing-call notification running while the Linphone core has
 * calls. Callers pass each call state change to handleCallStateChanged. It stops the service once
 * the core has no calls, and it starts the service when a call reaches StreamsRunning, but only if
 * audio recording is permitted. onCreate then moves the service to the foreground with that
 * notification. A failure to start is logged and sent to Crashlytics instead of being thrown.
 */
package com.belribex

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.PendingIntentCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.belribex.core.permissions.isPermissionGranted
import org.linphone.LinphoneActivity
import org.linphone.core.Call
import org.linphone.core.Core

class CallService : Service() {
    companion object {
        private const val NOTIFICATION_ID = 10000
        private const val TAG = "CallService"

        @JvmStatic
        fun handleCallStateChanged(
            context: Context,
            core: Core,
            state: Call.State?,
        ) {
            val intent = Intent(context, CallService::class.java)
            val activeCalls: Array<out Call> = core.calls
            // The empty check runs before the state check, so stopping wins: when the last call
            // ends the service stops whatever state is passed, even null, and any other state
            // while calls remain changes nothing.
            if (activeCalls.isEmpty()) {
                context.stopService(intent)
            } else if (state == Call.State.StreamsRunning) {
                // If the service is already running, this only delivers another start, because
                // onCreate runs only when the service is first created.
                startForegroundService(context, intent)
            }
        }

        private fun startForegroundService(
            context: Context,
            intent: Intent,
        ) {
            // Without RECORD_AUDIO the service is never started, and only an error is logged.
            if (context.isPermissionGranted(android.Manifest.permission.RECORD_AUDIO)) {
                Log.i(TAG, "Starting CallService")
                // startForegroundService can throw, for example when the app may not start foreground
                // services from the background. The error is logged and reported instead of crashing the call flow.
                runCatching { ContextCompat.startForegroundService(context, intent) }
                    .onFailure {
                        Log.e(TAG, "Failed to start CallService", it)
                        Firebase.crashlytics.recordException(it)
                    }
            } else {
                Log.e(
                    TAG,
                    "Can't start CallService as RECORD_AUDIO permission is not granted.",
                )
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Creating foreground CallService")

        runCatching {
            // After ContextCompat.startForegroundService the service has to call startForeground
            // within the system time limit, which is why it is done in onCreate.
            ServiceCompat.startForeground(
                /* service = */
                this,
                /* id = */
                NOTIFICATION_ID,
                /* notification = */
                createNotification(),
                /* foregroundServiceType = */
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST,
            )
        }.onFailure {
            Log.e(TAG, "Failed to start foreground service", it)
            Firebase.crashlytics.recordException(it)
        }
    }

    private fun createNotification(): Notification {
        val context: Context = this
        val pendingIntent =
            PendingIntentCompat.getActivity(
                context,
                0,
                Intent(context, LinphoneActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT,
                false,
            )

        // On Android 8 and later, the channel whose ID is read from resources must exist before
        // this notification can be shown.
        return NotificationCompat.Builder(context, getString(R.string.notification_service_channel_id))
            .setSmallIcon(R.drawable.notification_singed)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.ongoing_call))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    override fun onDestroy() {
        Log.i(TAG, "Destroy foreground call service")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null means clients cannot bind, so the service runs only through start and
        // stop calls.
        return null
    }
}
