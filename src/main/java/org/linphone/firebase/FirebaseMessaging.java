/*
 * Handles incoming Firebase push messages and token refreshes. Each message's metadata is logged
 * first. Unless the app is in offline mode, the message's "event" data entry is decoded and stored
 * as the last call event, and the data is then handed to GCMUtils on a background thread. A
 * refreshed token is saved to LinphonePreferences so later registrations can use it.
 */
package org.linphone.firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belribex.cti.util.LogsManager;

import java.util.HashMap;
import java.util.Map;

import org.linphone.LinphonePreferences;
import org.linphone.gcm.GCMUtils;

public class FirebaseMessaging extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMessaging";

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        LogsManager.enableWritingLogsToFileDependingOnUserPreferences();

        Log.i(TAG, "[Push Notification] Received");
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "To: " + remoteMessage.getTo());
        Log.d(TAG, "Message ID: " + remoteMessage.getMessageId());
        Log.d(TAG, "Collapse key: " + remoteMessage.getCollapseKey());
        Log.d(TAG, "TTL: " + remoteMessage.getTtl());
        Log.d(TAG, "Priority: " + priorityText(remoteMessage.getPriority()));
        Log.d(TAG, "Original priority: " + priorityText(remoteMessage.getOriginalPriority()));

        // Offline mode returns before the event is stored and before the background dispatch, so
        // the message is dropped entirely.
        if (LinphonePreferences.instance().isOfflineMode()) {
            Log.i(TAG, "Offline mode, ignore push message");
            return;
        } else {
            // A failure to read or decode the "event" entry is printed and ignored, so the message
            // is still dispatched below.
            try {
                String encodedData = remoteMessage.getData().get("event");
                GCMUtils.setLastCallEvent(GCMUtils.decode(encodedData));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The data map is copied into a new HashMap, so adding the sent-time key does not change
        // the message's own map.
        new Thread(() -> {
            Map<String, String> multipart = new HashMap<>(remoteMessage.getData());
            // The sent time is passed as a decimal string under the key google.sent_time, next to
            // the original data entries.
            multipart.put("google.sent_time", String.valueOf(remoteMessage.getSentTime()));
            GCMUtils.onMessageReceived(remoteMessage.getFrom(), multipart, this);
        }).start();
    }

    @Override
    public void onNewToken(final String refreshedToken) {
        Log.i(TAG, "[Push Notification] Refreshed token: " + refreshedToken);
        LinphonePreferences.instance().setPushNotificationToken(refreshedToken);
    }

    /**
     * Turns a priority constant into a label for the logs above; any other value, such as 7, gives
     * "Unexpected value: 7".
     */
    private String priorityText(int priority) {
        switch (priority) {
            case RemoteMessage.PRIORITY_NORMAL:
                return "NORMAL";
            case RemoteMessage.PRIORITY_HIGH:
                return "HIGH";
            case RemoteMessage.PRIORITY_UNKNOWN:
                return "UNKNOWN";
            default:
                return "Unexpected value: " + priority;
        }
    }

}
