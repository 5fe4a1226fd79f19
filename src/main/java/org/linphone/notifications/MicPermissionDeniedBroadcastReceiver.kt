/*
 * Shows the microphone-permission-required message when a notification's answer action reaches
 * this receiver.
 */
package org.linphone.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.belribex.cti.util.showMicrophonePermissionRequiredMessage

class MicPermissionDeniedBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // This receiver only shows the message for this action; it does not answer the call.
        if (intent?.action != "org.linphone.ANSWER_CALL_ACTION") return
        showMicrophonePermissionRequiredMessage(context)
    }
}
