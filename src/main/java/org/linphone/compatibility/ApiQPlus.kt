/*
 * Builds, without posting, the incoming-call notification: a call-style notification with answer
 * and decline actions and a full-screen intent. The isNeedEndGsmCall flag selects
 * IncomingCallOverGsmActivity or IncomingCallActivity, both for the full-screen intent and for
 * answering. The answer action also depends on the record-audio permission and falls back to a
 * broadcast receiver without it. The returned notification is insistent, so its sound repeats.
 */
package org.linphone.compatibility

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.core.app.NotificationCompat
import androidx.core.app.PendingIntentCompat
import androidx.core.app.Person

import com.belribex.R
import com.belribex.cti.ui.incoming_call.IncomingCallOverGsmActivity
import com.belribex.cti.util.PermissionsManager

import org.linphone.IncomingCallActivity
import org.linphone.notifications.DeclineCallBroadcastReceiver
import org.linphone.notifications.MicPermissionDeniedBroadcastReceiver
import org.linphone.oldmediastream.Log

fun showIncomingCallActivity(context: Context, title: String, text: String, icon: Bitmap, isIncomingPushCall: Boolean, isNeedEndGsmCall: Boolean): Notification {
    Log.i("[ApiQPlus] showIncomingCallActivity isIncomingPushCall: $isIncomingPushCall")

    // The push flag travels as the IsPushIncomingCall extra to whichever activity is chosen.
    val fullScreenIntent = if (isNeedEndGsmCall) {
        Intent(context, IncomingCallOverGsmActivity::class.java)
            .putExtra("IsPushIncomingCall", isIncomingPushCall)
    } else {
        Intent(context, IncomingCallActivity::class.java)
            .putExtra("IsPushIncomingCall", isIncomingPushCall)
    }
    // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the latest
    // push flag wins. The final false makes the PendingIntent immutable.
    val fullScreenPendingIntent = PendingIntentCompat.getActivity(context, 0, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT, false)

    val caller = Person.Builder()
        .setName(title)
        .setImportant(true)
        .build()

    // Answer and decline both use request code 13. Their target components differ, so they remain
    // separate PendingIntents.
    val callStyle = NotificationCompat.CallStyle.forIncomingCall(caller, getDeclinePendingIntent(context, 13), getAnswerPendingIntent(context, isNeedEndGsmCall, 13))

    // On Android 8 and later, posting requires a notification channel with this id to exist.
    val builder = NotificationCompat.Builder(context, "incoming_call_channel")
        .setSmallIcon(R.drawable.notification_singed)
        .setLargeIcon(icon)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setStyle(callStyle)
        .setFullScreenIntent(fullScreenPendingIntent, true)

    val notification = builder.build()
    // FLAG_INSISTENT makes the notification sound repeat until the notification is cancelled or
    // the shade is opened.
    notification.flags = notification.flags or Notification.FLAG_INSISTENT
    return notification
}

/**
 * Three cases: with the microphone permission, the answer action opens the GSM-ending activity or
 * IncomingCallActivity, chosen by isNeedEndGsmCall; without the permission, it sends a broadcast
 * instead.
 */
private fun getAnswerPendingIntent(context: Context, isNeedEndGsmCall: Boolean, callId: Int): PendingIntent {
    val acceptIntent: PendingIntent? = if (PermissionsManager.isRecordAudioPermissionGranted(context) && isNeedEndGsmCall) {
        val intent = Intent(context, IncomingCallOverGsmActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("org.linphone.ANSWER_CALL_ACTION", "org.linphone.ANSWER_CALL_ACTION")
        intent.putExtra("isNeedEndGsmCall", isNeedEndGsmCall)
        PendingIntentCompat.getActivity(context, callId, intent, PendingIntent.FLAG_UPDATE_CURRENT, false)
    } else if (PermissionsManager.isRecordAudioPermissionGranted(context) && !isNeedEndGsmCall) {
        val intent = Intent(context, IncomingCallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("org.linphone.ANSWER_CALL_ACTION", "org.linphone.ANSWER_CALL_ACTION")
        // Unlike the GSM branch, this intent always marks the call as a push call, whatever the
        // caller passed.
        intent.putExtra("IsPushIncomingCall", true)
        PendingIntentCompat.getActivity(context, callId, intent, PendingIntent.FLAG_UPDATE_CURRENT, false)
    } else {
        // Without the microphone permission, answering goes to a receiver instead of the call screen
        val intent = Intent(context, MicPermissionDeniedBroadcastReceiver::class.java)
        intent.action = "org.linphone.ANSWER_CALL_ACTION"
        PendingIntentCompat.getBroadcast(context, callId, intent, PendingIntent.FLAG_UPDATE_CURRENT, false)
    }

    // checkNotNull throws IllegalStateException if PendingIntentCompat returned null.
    return checkNotNull(acceptIntent)
}

private fun getDeclinePendingIntent(context: Context, callId: Int): PendingIntent {
    // Declining never opens an activity; DeclineCallBroadcastReceiver receives the hang-up action.
    val intent = Intent(context, DeclineCallBroadcastReceiver::class.java)
    intent.action = "org.linphone.HANGUP_CALL_ACTION"
    return checkNotNull(PendingIntentCompat.getBroadcast(context, callId, intent, PendingIntent.FLAG_UPDATE_CURRENT, false))
}
