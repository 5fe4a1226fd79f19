/*
 * Runs the SIP engine for as long as the service lives and posts the app's notifications. onCreate
 * creates the notification channels, starts LinphoneManager, publishes the instance and then
 * subscribes to GSM call-state changes; onDestroy undoes these steps in reverse. onStartCommand
 * promotes the service to the foreground when it was started with the foreground extra or when the
 * connected-status setting is on. The latest GSM call state is kept in a field, and
 * onIncomingReceived reads it to choose which ringing screen to open. The static message and
 * missed-call helpers only need a Context, and they create the channels themselves.
 */
package org.linphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.PendingIntentCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.belribex.R;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.data.incomming_calls.IncomingCallManager;
import com.belribex.cti.data.source.calls.CallState;
import com.belribex.cti.data.source.calls.CallStateMappersKt;
import com.belribex.cti.ui.incoming_call.IncomingCallOverGsmActivity;

import org.linphone.compatibility.ApiQPlusKt;
import org.linphone.oldmediastream.Log;

/**
 * The app's long-running service: it holds the SIP engine. Creating it makes LinphoneManager,
 * which starts the engine's Core and registers the stored account; destroying it stops them.
 * It also shows the app's notifications: the connected status, unread messages, missed calls and
 * the ringing call.
 */
public class LinphoneService extends Service {
    /**
     * Notifying again with one of these ids replaces only that notification, and cancel removes
     * only it. The message and missed-call ids also serve as PendingIntent request codes, which
     * keeps them apart from the service notification's code 0.
     */
    public static final int SERVICE_NOTIFICATION_ID = 1;
    public static final int INCOMING_CALL_NOTIFICATION_ID = 2;
    public static final int MISSED_CALLS_NOTIFICATION_ID = 3;
    public static final int MESSAGE_NOTIFICATION_ID = 100;
    /**
     * start() sets this extra only after a plain startService was refused, and onStartCommand must
     * then call startForeground.
     */
    private static final String EXTRA_FOREGROUND = "foreground";
    /**
     * The channel created under this id has no sound, so anything posted on it is silent.
     */
    private static final String INCOMING_CALL_CHANNEL = "incoming_call_channel";

    /**
     * Set in onCreate only after LinphoneManager.createAndStart returns, and cleared first thing
     * in onDestroy. If createAndStart throws, it stays null.
     */
    private static LinphoneService instance;
    /**
     * The screen the connected-status notification opens. updateNotification replaces it only with
     * a non-null target.
     */
    private Class<?> notificationTarget = LinphoneActivity.class;
    /**
     * Stays IDLE until the first telephony callback arrives, and also when the phone-state
     * permission is missing.
     */
    private CallState gsmCallState = CallState.IDLE;
    /**
     * Holds a TelephonyCallback on API 31+ or a PhoneStateListener otherwise. onDestroy checks
     * which one to pick the unregister call, and it is null if registration threw.
     */
    private Object gsmCallStateListener;

    /**
     * Both are needed: the service may exist while the manager is not yet instantiated, or the
     * reverse during teardown.
     */
    public static boolean isReady() {
        return instance != null && LinphoneManager.isInstanciated();
    }

    public static LinphoneService instance() {
        // Throws instead of returning null, so callers that can run without the service should
        // check isReady first.
        if (instance == null) throw new IllegalStateException("LinphoneService is not running");
        return instance;
    }

    /** Starts the service; from the background it starts as a foreground service. */
    public static void start(Context context) {
        Intent intent = new Intent(context, LinphoneService.class);
        // From the background on API 26+, startService throws IllegalStateException. The retry
        // with startForegroundService sets the extra so that onStartCommand calls startForeground,
        // as that API requires.
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            ContextCompat.startForegroundService(context, intent.putExtra(EXTRA_FOREGROUND, true));
        }
    }

    /** Starts the service while one of the app's screens is shown. */
    public static void startOnProcessForeground(Context context) {
        start(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("LinphoneService->onCreate()");
        // Channels are created before the engine starts so that any notification it triggers has a
        // channel to post on.
        createNotificationChannels(this);
        LinphoneManager.createAndStart(this);
        instance = this;
        listenGsmCallState();
    }

    /** The GSM call's states (READ_PHONE_STATE) go to IncomingCallManager, for the ring screen over a GSM call. */
    private void listenGsmCallState() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Both paths deliver callbacks on the main thread: the TelephonyCallback through the
            // main executor, and the listener because it is built here in onCreate.
            if (Build.VERSION.SDK_INT >= 31) {
                TelephonyCallback callback = new GsmCallStateCallback();
                tm.registerTelephonyCallback(getMainExecutor(), callback);
                gsmCallStateListener = callback;
            } else {
                PhoneStateListener listener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String number) {
                        onGsmCallState(state);
                    }
                };
                tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
                gsmCallStateListener = listener;
            }
        } catch (SecurityException e) {
            Log.e("LinphoneService: no phone state permission", e);
        }
    }

    private class GsmCallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            onGsmCallState(state);
        }
    }

    /**
     * Maps the TelephonyManager CALL_STATE_* integer to CallState. The local copy drives
     * onIncomingReceived, and the same value goes to IncomingCallManager.
     */
    private void onGsmCallState(int state) {
        gsmCallState = CallStateMappersKt.toCallState(state);
        IncomingCallManager.INSTANCE.setGsmCallState(gsmCallState);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the intent is null, and then only the connected-status setting
        // decides.
        if ((intent != null && intent.getBooleanExtra(EXTRA_FOREGROUND, false))
                || LinphonePreferences.instance().isEnableConnectedStatus()) {
            startForegroundNotification();
        }
        // START_STICKY makes the system recreate a killed service and call this method again with
        // a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("LinphoneService->onDestroy()");
        // Cleared before teardown, so isReady turns false while the manager is still being
        // destroyed.
        instance = null;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (gsmCallStateListener instanceof PhoneStateListener) tm.listen((PhoneStateListener) gsmCallStateListener, PhoneStateListener.LISTEN_NONE);
        else if (gsmCallStateListener != null) tm.unregisterTelephonyCallback((TelephonyCallback) gsmCallStateListener);
        LinphoneManager.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    static void createNotificationChannels(Context context) {
        // Notification channels exist only from API 26; below that, notifications ignore the
        // channel id.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        String appName = context.getString(R.string.app_name);
        // Importance goes low for the ongoing status, high for messages and default for missed
        // calls. Creating an existing channel again keeps the importance and sound the user chose.
        nm.createNotificationChannel(new NotificationChannel(context.getString(R.string.notification_service_channel_id),
                appName, NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel(context.getString(R.string.notification_channel_id),
                appName, NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel(context.getString(R.string.notification_call_channel_id),
                appName, NotificationManager.IMPORTANCE_DEFAULT));
        NotificationChannel incoming = new NotificationChannel(INCOMING_CALL_CHANNEL, appName, NotificationManager.IMPORTANCE_HIGH);
        incoming.setSound(null, null);
        nm.createNotificationChannel(incoming);
    }

    private Notification buildServiceNotification() {
        // The last argument false requests an immutable PendingIntent. With request code 0,
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for the same target.
        PendingIntent intent = PendingIntentCompat.getActivity(this, 0,
                new Intent(this, notificationTarget).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT, false);
        return new NotificationCompat.Builder(this, getString(R.string.notification_service_channel_id))
                .setSmallIcon(R.drawable.notification_singed)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(intent)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void startForegroundNotification() {
        try {
            // On API 29+ the service claims every foreground type declared in the manifest.
            // Calling this again with the same id only updates the shown notification.
            ServiceCompat.startForeground(this, SERVICE_NOTIFICATION_ID, buildServiceNotification(),
                    Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST : 0);
        } catch (Exception e) {
            Log.e("LinphoneService: startForeground failed", e);
        }
    }

    /**
     * Points the connected-status notification at the screen to open, and shows it while the
     * setting is on (removes it otherwise).
     */
    public void updateNotification(Class<?> target) {
        if (target != null) notificationTarget = target;
        if (LinphonePreferences.instance().isEnableConnectedStatus()) {
            startForegroundNotification();
        } else {
            // Leaves the foreground state and removes the status notification together.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        }
    }

    public void updateNotificationOnResume(Class<?> target) {
        updateNotification(target);
    }

    /** Shows the ringing-call notification (whose full-screen intent is the ringing screen) and the screen; during a GSM call, the one that ends it. */
    public void onIncomingReceived() {
        // Without a ringing call, neither the notification nor a screen is shown.
        CTICall call = LinphoneManager.getIncomingCall();
        if (call == null) return;
        LinphoneManager.CallParamContainer.Address address = LinphoneManager.getRemoteAddress(call);
        // Without an address, both number and name are empty. Without a display name, the name
        // falls back to the username.
        String number = address != null ? LinphoneUtils.getUsernameFromAddress(address.asStringUriOnly()) : "";
        String name = address != null && address.getDisplayName() != null ? address.getDisplayName() : number;
        try {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
            // decodeResource returns null when the resource cannot be decoded as a bitmap, so a
            // 1×1 blank bitmap keeps the icon non-null.
            if (icon == null) icon = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            // The last flag is true only while a GSM call is active, matching the screen chosen
            // below.
            Notification notification = ApiQPlusKt.showIncomingCallActivity(this, name, number, icon, false, gsmCallState == CallState.IN_CALL);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(INCOMING_CALL_NOTIFICATION_ID, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // IN_CALL selects the screen shown over an ongoing GSM call; IDLE and any other state fall
        // through to the normal incoming-call screen.
        if (gsmCallState == CallState.IN_CALL) {
            startActivity(new Intent(this, IncomingCallOverGsmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            IncomingCallFragment.start(this);
        }
    }

    /** Shows how many chat messages are unread, opening the given screen; removes it at zero. */
    public static void displayMessageNotification(Context context, Class<?> target) {
        int unread = MessagesDataSource.getInstance().getUnreadMessagesCount();
        // At zero or a negative count the notification is removed rather than showing 0.
        if (unread <= 0) {
            removeMessageNotification(context);
            return;
        }
        // Channels are created here because this method can run before the service's onCreate.
        createNotificationChannels(context);
        PendingIntent intent = PendingIntentCompat.getActivity(context, MESSAGE_NOTIFICATION_ID,
                new Intent(context, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT, false);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.notify(MESSAGE_NOTIFICATION_ID, new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.notification_singed)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.unread_messages) + ": " + unread)
                .setNumber(unread)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .build());
    }

    public static void removeMessageNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(MESSAGE_NOTIFICATION_ID);
    }

    /** A call pushed while do-not-disturb was on did not ring: tells of it as a missed call. */
    public static void displayMissedCallsInDND(Context context) {
        createNotificationChannels(context);
        // Both values come from IncomingCallManager's current call data.
        String number = IncomingCallManager.INSTANCE.getNumber();
        String name = IncomingCallManager.INSTANCE.getName();
        PendingIntent intent = PendingIntentCompat.getActivity(context, MISSED_CALLS_NOTIFICATION_ID,
                new Intent(context, LinphoneActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT, false);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.notify(MISSED_CALLS_NOTIFICATION_ID, new NotificationCompat.Builder(context, context.getString(R.string.notification_call_channel_id))
                .setSmallIcon(R.drawable.notification_singed)
                .setContentTitle(context.getString(R.string.notification_title_missed_call))
                .setContentText(name != null && !name.isEmpty() ? name : number)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
                .build());
    }
}
