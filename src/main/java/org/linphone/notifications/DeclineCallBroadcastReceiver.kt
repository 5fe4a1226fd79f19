/*
 * Declines the current incoming call when a notification sends the hang-up action.
 */
package org.linphone.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.belribex.cti.data.incomming_calls.IncomingCallManager

class DeclineCallBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action is ignored.
        if (intent?.action != "org.linphone.HANGUP_CALL_ACTION") return
        IncomingCallManager.declineCurrentCall()
    }
}
