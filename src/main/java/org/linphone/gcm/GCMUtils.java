/*
 * Receives push messages as string maps and keeps static incoming-call state so that a call
 * announced by push can later be answered, declined or picked up once the SIP side is running.
 * onMessageReceived is the single entry point. Holding one lock, it drops pushes that are blocked,
 * meant for another user or domain, test pushes, duplicate call ids or call events in SIP-disabled
 * mode, then routes "call", "cancelled", "missed-call", "message" and "group-chat" events. For
 * calls it stores number, name and ringtone in static fields, sets flags that other screens read,
 * and arms a 30-second main-thread timeout that stops ringing and clears those flags. answerNum
 * and declineNum move the received number into pickUpNumber or declineCall; tryAnswerCallOrDecline
 * then matches an arriving SIP call against them, and tryPickUpCall dials a pickup code.
 */
package org.linphone.gcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;

import com.belribex.R;
import com.belribex.cti.App;
import com.belribex.cti.ChatConnector;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.data.config.PbxEnv;
import com.belribex.cti.data.incomming_calls.IncomingCallManager;
import com.belribex.cti.data.source.calls.CallState;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.CTICall;
import org.linphone.IncomingCallActivity;
import org.linphone.IncomingNotifiCallActivity;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneStartPushActivity;
import org.linphone.LinphoneUtils;
import org.linphone.core.Call;
import org.linphone.core.RegistrationState;
import org.linphone.oldmediastream.Log;

public class GCMUtils {
    public static final String TAG = "GCMService";

    /**
     * Posts to the main thread; the same object is also the monitor that guards every read and
     * write of timeoutRunnable.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by a legacy call push just before the launcher activity starts; cleared by
     * clearNeedStartIncomingPushCall, the timeout runnable and tryPickUpCall.
     */
    private static boolean isNeedStartIncomingPushCall = false;
    /**
     * Caller number from the latest call push, taken raw from the map without URL-decoding;
     * answerNum moves it into pickUpNumber and then nulls it.
     */
    private static String receivedNumber = null;
    private static String pickUpNumber = null;
    /**
     * Number whose next incoming SIP call should be rejected; set by declineNum and cleared after
     * a match or by declineCallClear.
     */
    private static String declineCall = null;
    /**
     * Time of the last answer or decline press, 0 when unset; isEventTimeout measures the
     * 30-second window from here.
     */
    private static long eventTime = 0;
    private static String ringtone = null;
    private static String name = null;
    private static MediaPlayer mRingerPlayer = null;
    private static Vibrator mVibrator = null;
    private static String lastName = null;
    private static String lastNumber = null;
    /**
     * True when the call push carried no "sound" key at all, as opposed to an empty value.
     */
    private static boolean isSilent = false;
    /**
     * Set for call pushes that reach the legacy path; isRestartAPP() returns it once and resets
     * it.
     */
    private static boolean isRestartAPP = false;

    private static boolean isHideStart = false;
    private static boolean isNeedShowIncomingPushCall = false;
    private static String numberOffline = null;
    /**
     * Serializes onMessageReceived, so pushes are handled one at a time, including during its
     * short sleep.
     */
    private static Object syncKey = new Object();
    private static LinphoneUtils ctiUt = new LinphoneUtils();
    private static LinphonePreferences ctiPref = new LinphonePreferences();

    /**
     * Last of "call", "cancelled" or "missed-call" passed to setLastCallEvent, with its time; the
     * new push format uses both to delay or drop a call push.
     */
    private static String lastCallEvent = null;
    private static long lastCallEventTime = 0;

    private static final String KEY_SOUND = "sound";
    private static final String DEFAULT_RINGTONE = "ring_short";

    /**
     * Keyed by the push's messageId. onMessageReceived prunes entries idle for 5 minutes and uses
     * the rest to drop repeated "call" pushes and repeated or orphan "cancelled" pushes, all while
     * holding syncKey.
     */
    public static Map<String, CallEvent> callsMap = new HashMap<>();

    public static void setLastCallEvent(String event) {
        // Any other event string is ignored, so chat pushes never overwrite the last call event or
        // its time.
        if ("call".equals(event) || "cancelled".equals(event) ||
                "missed-call".equals(event)) {

            lastCallEvent = event;
            lastCallEventTime = System.currentTimeMillis();
        }
    }

    public static void declineCallClear() {
        declineCall = null;
    }

    public static void clearEventTime() {
        eventTime = 0;
    }

    /**
     * An unset eventTime of 0 counts as timed out, since the current clock is far past 30 s.
     * Example: eventTime 10 000 and now 45 000 gives 35 000, which is over 30 000, so the result
     * is true.
     */
    public static boolean isEventTimeout() {
        return System.currentTimeMillis() - eventTime > 1000 * 30;
    }

    public static boolean isHideStart() {
        return GCMUtils.isHideStart;
    }

    public static boolean isNeedShowIncomingPushCall() {
        return GCMUtils.isNeedShowIncomingPushCall;
    }

    public static void setHideStart(boolean isHideStart) {
        GCMUtils.isHideStart = isHideStart;
    }

    /**
     * Clearing the hidden start also clears the show-incoming flag, so both screens see no pending
     * push call.
     */
    public static void clearHideStart() {
        Log.d("HideStart clear");
        GCMUtils.isHideStart = false;
        clearNeedShowIncomingPushCall();
    }

    public static void clearNeedShowIncomingPushCall() {
        Log.d("NeedShowIncomingPushCall clear");
        GCMUtils.isNeedShowIncomingPushCall = false;
    }

    /**
     * Read-and-clear: the first call returns the stored number and a second call returns null
     * until setNumberOffline runs again.
     */
    public static String getNumberOffline() {
        String val = GCMUtils.numberOffline;
        GCMUtils.numberOffline = null;
        return val;
    }

    public static boolean isNumberOffline() {
        return GCMUtils.numberOffline != null;
    }

    public static void setNumberOffline(String numberOffline) {
        GCMUtils.numberOffline = numberOffline;
    }

    /**
     * One-shot read: returns the flag set by a call push and resets it, so only the first caller
     * sees true.
     */
    public static boolean isRestartAPP() {
        boolean isRestartAPP = GCMUtils.isRestartAPP;
        GCMUtils.isRestartAPP = false;
        return isRestartAPP;
    }

    public static String getLastName() {
        return GCMUtils.lastName;
    }

    public static String getLastNumber() {
        return GCMUtils.lastNumber;
    }

    public static String getReceivedNumber() {
        return GCMUtils.receivedNumber;
    }

    /**
     * The pending 30-second timeout, or null when none is queued; guarded by the mHandler monitor.
     */
    private static Runnable timeoutRunnable = null;

    /**
     * Builds a fresh runnable each time. When it fires it first nulls the field so a later push or
     * answer creates a new one, then stops ringing and clears the start, number and show flags;
     * any exception from these steps, including finishing the notification activity, is only
     * printed.
     */
    private static Runnable getTimeoutRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (mHandler) {
                    timeoutRunnable = null;
                }
                try {
                    GCMUtils.stopRingin();
                    GCMUtils.clearNeedStartIncomingPushCall();
                    GCMUtils.clearAllFlags();
                    IncomingNotifiCallActivity.instance().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Runs when the user answers from a push screen. The background thread wakes the app and
     * resets connection attempts without blocking the caller. The received number becomes the
     * pickup target and is remembered as the last number with its name, so tryAnswerCallOrDecline
     * can match the SIP call within 30 s.
     */
    public static void answerNum() {
        android.util.Log.i("GCMTest", "answerNum:" + receivedNumber);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LinphoneManager.getInstance().unfreezeApp();
                    LinphoneManager.getInstance().startPBXIfOverAttempts();
                    LinphoneManager.getInstance().clearAttemptsConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        android.util.Log.i("GCMTest", "answerNum 002");
        pickUpNumber = receivedNumber;
        receivedNumber = null;
        lastNumber = pickUpNumber;
        lastName = name;
        eventTime = System.currentTimeMillis();

        // A still-pending timeout is removed before it is posted again, so only one copy stays
        // queued and the 30 s restart from this press.
        synchronized (mHandler) {
            if (timeoutRunnable == null) {
                timeoutRunnable = getTimeoutRunnable();
            } else {
                mHandler.removeCallbacks(timeoutRunnable);
            }
            mHandler.postDelayed(timeoutRunnable, 1000 * 30);
        }

        android.util.Log.i("GCMTest", "answerNum 003");
    }

    /**
     * Runs when the user declines from a push screen. It wakes the app in the background like
     * answerNum but arms no timeout.
     */
    public static void declineNum() {
        clearNeedShowIncomingPushCall();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LinphoneManager.getInstance().unfreezeApp();
                    LinphoneManager.getInstance().startPBXIfOverAttempts();
                    LinphoneManager.getInstance().clearAttemptsConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // Prefers the number of a call not yet answered and falls back to one already answered, so
        // a decline after answering still rejects the matching SIP call.
        if (receivedNumber != null) {
            declineCall = receivedNumber;
        } else {
            declineCall = pickUpNumber;
        }
        eventTime = System.currentTimeMillis();
        android.util.Log.i("GCMTest", "declineNum:" + declineCall);
    }

    public static void stopTimeout() {
        synchronized (mHandler) {
            if (timeoutRunnable != null && mHandler != null) {
                mHandler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }
        }
        android.util.Log.i("GCMTest", "stopTimeout()");
    }

    public static boolean isNeedStartIncomingPushCall() {
        return isNeedStartIncomingPushCall;
    }

    public static void clearNeedStartIncomingPushCall() {
        android.util.Log.i("GCMTest", "clearNeedStartIncomingPushCall()");
        isNeedStartIncomingPushCall = false;
    }

    /**
     * Leaves declineCall and isNeedStartIncomingPushCall untouched; callers clear those separately
     * when needed.
     */
    public static void clearAllFlags() {
        android.util.Log.i("GCMTest", "clearAllFlags()");
        pickUpNumber = null;
        receivedNumber = null;
        isNeedShowIncomingPushCall = false;
        stopTimeout();
    }

    /**
     * True from answerNum until tryPickUpCall or clearAllFlags consumes pickUpNumber.
     */
    public static boolean isWaitingCall() {
        return pickUpNumber != null;
    }

    /**
     * Checks in order: new push format on, answer or decline pressed within 30 s, a non-null call,
     * and state IncomingReceived. The SIP user part of the remote address is compared first to
     * declineCall, which terminates the call, then to pickUpNumber, which answers it; true means
     * the call was handled here.
     */
    @Deprecated
    public static boolean tryAnswerCallOrDecline(CTICall call) {
        try {

            Log.i("tryAnswerCallOrDecline: 000");

            if (!LinphonePreferences.isNewPushMessage(LinphoneManager.getContext())) {
                return false;
            }

            Log.i("tryAnswerCallOrDecline: 001");

            if (isEventTimeout()) {
                return false;
            }

            Log.i("tryAnswerCallOrDecline: 002");

            // Consumes the press before the call checks, so a press is matched against at most one
            // call, even when the call is null or not ringing.
            eventTime = 0;

            if (call == null) {
                return false;
            }

            Log.i("tryAnswerCallOrDecline: 003");

            if (call.getState() != Call.State.IncomingReceived) {
                return false;
            }

            if (isWaitingCall() || declineCall != null) {
                Log.i("tryAnswerCallOrDecline: 004");
                LinphoneManager.CallParamContainer.Address remoteAddress = LinphoneManager.getRemoteAddress(call);
                if (remoteAddress == null) {
                    return false;
                }
                Log.i("tryAnswerCallOrDecline: 005");
                String callExtension = LinphoneUtils.getUsernameFromAddress(remoteAddress.asStringUriOnly());

                Log.i("tryAnswerCallOrDecline(declineCall):" + declineCall);
                Log.i("tryAnswerCallOrDecline(extension):" + callExtension);

                // When both numbers equal the caller, the decline wins because it is checked
                // first.
                if (declineCall != null && declineCall.equals(callExtension)) {
                    Log.i("tryAnswerCallOrDecline: 006");
                    clearAllFlags();
                    declineCall = null;
                    call.terminate();

                    if (IncomingCallActivity.Companion.isInstanciatedAlt()) {
                        IncomingCallActivity.getInstanceAlt().finish();
                    }

                    LinphoneUtils.stopIncomingCallNitification(LinphoneManager.getContext());

                    return true;
                } else if (pickUpNumber.equals(callExtension)) {
                    clearAllFlags();
                    IncomingCallActivity.answer(call);
                    if (IncomingCallActivity.Companion.isInstanciatedAlt()) {
                        IncomingCallActivity.getInstanceAlt().finish();
                    }

                    LinphoneUtils.stopIncomingCallNitification(LinphoneManager.getContext());
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("tryAnswerCallOrDecline: 008");

        return false;
    }

    static public boolean isRingin() {
        return mRingerPlayer != null;
    }

    /**
     * Order matters: stop, reset, then release the player. The field is nulled on both paths so
     * isRingin turns false even after a failure; the vibrator is cancelled only on success.
     */
    public static void stopRingin() {
        if (mRingerPlayer == null) {
            return;
        }
        android.util.Log.i("GCMTest", "stopRingin()");
        try {
            mRingerPlayer.stop();
            mRingerPlayer.reset();
            mRingerPlayer.release();
            mRingerPlayer = null;
            if (mVibrator != null) {
                mVibrator.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
            mRingerPlayer = null;
        }
    }

    public static boolean isIncomingEvent() {
        return GCMUtils.receivedNumber != null;
    }

    /**
     * Dials a pickup code built from the user's own extension, for example extension 201 gives
     * "pickup*201", and relaunches the main activity if it is not running. pickUpNumber is cleared
     * afterwards, so a second call returns false.
     */
    public static boolean tryPickUpCall() {
        android.util.Log.i("GCMTest", "tryPickUpCall()");
        try {
            if (pickUpNumber != null) {

                String userName = LinphoneManager.getInstance().mDetails.getExtension();
                LinphoneManager.getInstance().newOutgoingCall("pickup*" + userName, userName, 2);
                try {
                    if (!LinphoneActivity.isInstanciated()) {
                        android.util.Log.i("GCMTest", "LinphoneActivity is down... try restart...");
                        LinphoneManager.getContext().startActivity(new Intent(LinphoneManager.getContext(), LinphoneActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pickUpNumber = null;
                clearNeedStartIncomingPushCall();

                android.util.Log.i("GCMTest", "tryPickUpCall() ok");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stages run in order, and each stage may return early: delivery bookkeeping, block and target
     * filters, test push, duplicate filter, the new push-format routing, then the legacy call,
     * cancel, message and group-chat handlers. Most stages catch their own exceptions and let
     * processing continue.
     */
    public static void onMessageReceived(String from, Map<String, String> data, Context context) {

        synchronized (syncKey) {
            android.util.Log.d(TAG, "Current time: " + System.currentTimeMillis());
            android.util.Log.d(TAG, "~~~Push: " + decode(data.get("event")));
            // Runs before any filter, so even pushes dropped later mark push delivery as working.
            if (LinphonePreferences.setPushNotificationIsWorked(context, true)) {
                NotificationManager notificationManager = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(1);
                LinphonePreferences.instance().setEnableConnectedStatus(false);
            }

            SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.pref_settings_key), 0);
            // The default is true, so when the preference was never written, every push is dropped
            // from here on.
            if (pref.getBoolean("blockIGUI", true)) {
                return;
            }

            // The jid is split at "@" into user and domain; a push whose non-empty to_number or
            // domain differs is dropped, and missing or empty fields do not filter. An exception
            // here skips the filter rather than dropping the push.
            try {
                String jid = LinphonePreferences.getJidUser(context);
                if (jid != null && jid.contains("@")) {
                    String jidUser = jid.split("@")[0];
                    String jidDomain = jid.split("@")[1];
                    String to_number = decode(data.get("to_number"));
                    String domain = decode(data.get("domain"));

                    if (to_number != null && !to_number.isEmpty() && !to_number.equals(jidUser)) {
                        return;
                    }

                    if (domain != null && !domain.isEmpty() && !domain.equals(jidDomain)) {
                        return;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                String event = decode(data.get("event"));
                if ("message".equals(event)) {
                    String messageId = decode(data.get("messageId"));
                    // A test push only reports its id to the main activity when it is open and
                    // goes no further.
                    if ("test_push_id".equals(messageId)) {
                        if (LinphoneActivity.isInstanciated()) {
                            LinphoneActivity.instance().setEventNameChackPush(messageId);
                        }
                        return;
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            try {
                List<String> delList = new ArrayList<>();
                long curTime = System.currentTimeMillis();
                for (Map.Entry<String, CallEvent> e : GCMUtils.callsMap.entrySet()) {
                    // Entries idle for over 300 000 ms (5 minutes) are collected first and removed
                    // after the loop, since removing while iterating the entry set would fail.
                    if (curTime - e.getValue().lastEventTime > 1000 * 60 * 5) {
                        delList.add(e.getKey());
                    }
                }
                for (String key : delList) {
                    GCMUtils.callsMap.remove(key);
                }

                String event = decode(data.get("event"));

                Log.i("push_test1 - event: " + event);
                Log.i("push_test1 - callsMap.size(): " + GCMUtils.callsMap.size());
                Log.i("push_test1 - id: " + decode(data.get("id")));

                if (LinphonePreferences.instance().isSipDisableMode()) {
                    // In SIP-disabled mode all three call events stop here, before they can touch
                    // callsMap.
                    if ("call".equals(event) ||
                            "cancelled".equals(event) ||
                            "missed-call".equals(event)
                    ) {
                        return;
                    }
                }

                if ("cancelled".equals(event) || "call".equals(event)) {
                    String mesID = decode(data.get("messageId"));

                    Log.i("push_test1 - mesID: " + mesID);

                    // Dedup by messageId. Trace: "call" A creates an entry with isCall set and
                    // continues; "cancelled" A marks it canceled and continues; a second
                    // "cancelled" A returns. A "cancelled" B with no prior call stores an entry
                    // and returns, so a later "call" B is dropped by containsKey. An empty or
                    // missing id skips deduplication.
                    if (mesID != null && !mesID.isEmpty()) {
                        if ("call".equals(event) && GCMUtils.callsMap.containsKey(mesID)) {
                            return;
                        } else {
                            CallEvent ce = GCMUtils.callsMap.get(mesID);
                            if (ce == null) {
                                ce = new CallEvent();
                            }
                            ce.lastEventTime = curTime;
                            if ("call".equals(event)) {
                                ce.isCall = true;
                            }
                            GCMUtils.callsMap.put(mesID, ce);
                            if ("cancelled".equals(event)) {
                                if (ce.isCanceled) {
                                    return;
                                }
                                ce.isCanceled = true;

                                if (!ce.isCall) {
                                    return;
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.i("push_test1 - next");

            try {
                android.util.Log.d(TAG, "From: " + from);
                for (String key : data.keySet()) {
                    try {
                        android.util.Log.d(TAG, "key: " + key);
                        android.util.Log.d(TAG, "data: " + data.get(key));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Runs for every push that gets this far, chat messages included, so any pending ring
            // timeout is cancelled.
            GCMUtils.stopTimeout();

            try {
                if (LinphonePreferences.isNewPushMessage(context)) {
                    String event = decode(data.get("event"));

                    if ("call".equals(event)) {
                        // If the last recorded call event came 1 to 199 ms ago, the thread sleeps
                        // that long while still holding syncKey. Example: 80 ms ago sleeps 80 ms.
                        long curDelay = System.currentTimeMillis() - lastCallEventTime;

                        android.util.Log.d(TAG, "curDelay: " + curDelay + " ms");

                        if (curDelay < 200 && curDelay > 0) {
                            android.util.Log.d(TAG, "sleep: " + curDelay + " ms");
                            Thread.sleep(curDelay);
                        }
                    }

                    // In the new format a call push is acted on only when setLastCallEvent last
                    // saw "call"; with nothing recorded, it is dropped.
                    if ("call".equals(event) && !"call".equals(lastCallEvent)) {
                        android.util.Log.d(TAG, "abort!!!");
                        return;
                    }

                    if (!LinphonePreferences.isConnectionServiceOn(context)) {

                        if ("call".equals(event)) {

                            // A call push is ignored while SIP registration is Ok, or in
                            // SIP-disabled mode while XMPP is connected; if these checks throw,
                            // the call is still shown.
                            try {
                                if (LinphoneManager.getInstance().getCurState() == RegistrationState.Ok) {
                                    return;
                                }
                                if (LinphonePreferences.instance().isSipDisableMode() && ChatConnector.isXmppConnected()) {
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Clears any earlier answer or decline so a new call never inherits
                            // it, then marks that an incoming push call should be shown.
                            GCMUtils.declineCall = null;
                            GCMUtils.pickUpNumber = null;
                            GCMUtils.eventTime = 0;
                            GCMUtils.isNeedShowIncomingPushCall = true;

                            uodatePushCallData(data);

                            IncomingCallManager.INSTANCE.setPushCallData(data);
                            IncomingCallManager.INSTANCE.setPushCallState(CallState.INCOMING);

                            // Every outcome returns here: with service and manager running, the
                            // app is woken; otherwise the service is started, and the legacy code
                            // below is never reached for this event.
                            if (LinphoneService.isReady() && LinphoneManager.isInstanciated()) {
                                android.util.Log.d(TAG, "try unfreezeApp");
                                LinphoneManager.getInstance().unfreezeApp(LinphonePreferences.instance().isSipDisableMode());
                                return;
                            } else if (!LinphoneService.isReady()) {
                                LinphoneService.start(context);

                                App.getInstance().startObserverService();
                            }
                            android.util.Log.d(TAG, "isHideStart: " + GCMUtils.isHideStart);
                            return;
                        } else if ("missed-call".equals(event) || "cancelled".equals(event)) {
                            GCMUtils.declineCall = null;
                            GCMUtils.pickUpNumber = null;
                            GCMUtils.eventTime = 0;

                            GCMUtils.clearNeedShowIncomingPushCall();
                            IncomingCallManager.INSTANCE.setPushCallState(CallState.IDLE);

                            if (IncomingCallActivity.Companion.isInstanciatedAlt()) {
                                GCMUtils.clearAllFlags();
                            }

                            LinphoneUtils.stopIncomingCallNitification(context);
                            LinphoneService.displayMissedCallsInDND(context);
                            return;
                        }

                    } else if ("call".equals(event)) {
                        IncomingCallManager.INSTANCE.setPushCallData(data);
                        IncomingCallManager.INSTANCE.setPushCallState(CallState.INCOMING);

                        if (LinphoneActivity.isInstanciated()) {
                            if (LinphoneService.isReady() && LinphoneManager.isInstanciated()) {
                                android.util.Log.d(TAG, "try unfreezeApp");
                                LinphoneManager.getInstance().unfreezeApp();
                                return;
                            }
                        }
                        android.util.Log.d(TAG, "isHideStart: true");
                        // From Android 10 the service is started and woken directly; older
                        // versions launch a start activity with isHide set to true instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try {
                                LinphoneService.start(context);
                                LinphoneManager.getInstance().unfreezeApp();
                                LinphoneManager.getInstance().startPBXIfOverAttempts();
                                LinphoneManager.getInstance().clearAttemptsConnection();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            context.startActivity(new Intent().setClass(context, LinphoneStartPushActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("isHide", true));
                        }
                        return;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Reached by a call push when the new push format is off, or when the block above
                // threw before returning.
                if ("call".equals(decode(data.get("event")))) {
                    GCMUtils.isRestartAPP = true;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            try {
                String event = decode(data.get("event"));

                android.util.Log.i("GCMTest", "onMessageReceived evet: " + event);

                if ("call".equals(event)) {
                    IncomingCallManager.INSTANCE.setPushCallData(data);
                    IncomingCallManager.INSTANCE.setPushCallState(CallState.INCOMING);

                    // Parsing matches uodatePushCallData: "Ring1" maps to ring_short, a missing or
                    // empty sound falls back to the default, and isSilent reflects only whether
                    // the key was present.
                    receivedNumber = data.get("number");
                    String sound = null;
                    if (data.containsKey(KEY_SOUND)) {
                        sound = GCMUtils.decode(data.get(KEY_SOUND));
                    }
                    GCMUtils.isSilent = sound == null;
                    if ("Ring1".equals(sound)) {
                        sound = "ring_short";
                    }
                    GCMUtils.ringtone = sound;
                    if (GCMUtils.ringtone == null || GCMUtils.ringtone.isEmpty()) {
                        GCMUtils.ringtone = DEFAULT_RINGTONE;
                    }

                    // The name defaults to the number, and one surrounding quote is trimmed at
                    // each end, so "\"Sales\"" becomes Sales. If both are null the trimming
                    // throws, is caught, and the name stays null.
                    GCMUtils.name = receivedNumber;
                    try {
                        if (data.get("name") != null) {
                            GCMUtils.name = GCMUtils.decode(data.get("name"));
                        }
                        if (GCMUtils.name.startsWith("\"")) {
                            GCMUtils.name = GCMUtils.name.substring(1);
                        }
                        if (GCMUtils.name.endsWith("\"")) {
                            GCMUtils.name = GCMUtils.name.substring(0, GCMUtils.name.length() - 1);
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    GCMUtils.isNeedStartIncomingPushCall = true;
                    context.startActivity(new Intent().setClass(context, LinphoneLauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                    // stopTimeout earlier in this push normally leaves the field null, so a fresh
                    // runnable is created and the 30-second timeout is posted.
                    synchronized (mHandler) {
                        if (timeoutRunnable == null) {
                            timeoutRunnable = getTimeoutRunnable();
                        }
                        mHandler.postDelayed(timeoutRunnable, 1000 * 30);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            try {
                String event = decode(data.get("event"));
                // Ends a legacy push call the same way the timeout does, stopping ringing and
                // clearing every flag.
                if ("missed-call".equals(event) || "cancelled".equals(event)) {
                    try {
                        GCMUtils.stopRingin();
                        GCMUtils.clearNeedStartIncomingPushCall();
                        GCMUtils.clearAllFlags();
                        IncomingNotifiCallActivity.instance().finish();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

                if ("missed-call".equals(event)) {
                    // Saves the name kept from the earlier call push, since this branch does not
                    // read a name from the missed-call push itself.
                    if (!TextUtils.isEmpty(name)) {
                        android.util.Log.i(TAG, "onMessageReceived set Last Incoming Call Colleague Name: " + name);
                        LinphonePreferences.instance().setLastIncomingCallColleagueName(name);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                if ("message".equals(decode(data.get("event")))) {
                    // Without a PBX environment the chat is treated as allowed; only an explicit
                    // disallow skips the message.
                    PbxEnv pbxEnv = LinphonePreferences.instance().getPbxEnv();
                    if (pbxEnv != null && !pbxEnv.isCollaborationChatAllow()) {
                        Log.w("Collaboration chat is disabled. Skip message.");
                    } else {
                        String messageId = decode(data.get("messageId"));
                        String number = data.get("number");
                        String strName = decode(data.get("name"));
                        // Trims one surrounding quote at each end, null-checked because a missing
                        // name decodes to null.
                        if (strName != null && strName.startsWith("\"")) {
                            strName = strName.substring(1);
                        }
                        if (strName != null && strName.endsWith("\"")) {
                            strName = strName.substring(0, strName.length() - 1);
                        }
                        String message = decode(data.get("message"));

                        Log.d("GCMUtils onMessageReceived: ".concat(message));
                        // Stays null when the field is absent or not a number, and is passed on as
                        // null.
                        Integer missed = null;

                        try {
                            missed = Integer.parseInt(decode(data.get("missed")));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        long time = System.currentTimeMillis();

                        // Uses the push's sent-time field when it parses and otherwise keeps the
                        // local clock.
                        try {
                            time = Long.parseLong(data.get("google.sent_time"));
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }


                        // Fills the unread cache before delivery so the new message counts against
                        // loaded data.
                        MessagesDataSource.getInstance().updateUnreadMessageCacheIfEmpty();

                        LinphoneManager.onMessageReceived(context, messageId, number, strName, message, missed, time);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            try {
                // Only group-chat pushes continue; every other event returns here.
                if (!"group-chat".equals(decode(data.get("event")))) {
                    return;
                }

                PbxEnv pbxEnv = LinphonePreferences.instance().getPbxEnv();
                if (pbxEnv != null && !pbxEnv.isCollaborationChatAllow()) {
                    Log.w("Collaboration chat is disabled. Skip message.");
                    return;
                }

                String messageId = decode(data.get("messageId"));
                String roomJid = decode(data.get("roomJid"));
                String roomName = decode(data.get("roomName"));
                String message = decode(data.get("message"));
                String number = data.get("number");
                // Unlike the one-to-one path, missed defaults to 0 and is parsed without
                // URL-decoding.
                int missed = 0;
                try {
                    missed = Integer.parseInt(data.get("missed"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                long time = System.currentTimeMillis();
                try {
                    time = Long.parseLong(data.get("google.sent_time"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String strName = decode(data.get("name"));
                if (strName != null) {
                    if (strName.startsWith("\"")) {
                        strName = strName.substring(1);
                    }
                    if (strName.endsWith("\"")) {
                        strName = strName.substring(0, strName.length() - 1);
                    }
                }

                LinphoneManager.GroupMessage groupMessage = new LinphoneManager.GroupMessage();
                groupMessage.messageId = messageId;
                groupMessage.roomName = roomName;
                groupMessage.roomJid = roomJid;
                groupMessage.messageText = message;
                groupMessage.extension = number;
                groupMessage.name = strName;
                groupMessage.missed = missed;
                groupMessage.time = time;

                Log.d("GCMUtils onMessageReceived: ".concat(message));

                MessagesDataSource.getInstance().updateUnreadMessageCacheIfEmpty();

                LinphoneManager.onGroupMessageReceived(context, groupMessage);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * URL-decodes as UTF-8, for example "a%20b" becomes "a b" and a plus sign becomes a space. On
     * any failure, including null input or a malformed escape, the input is returned unchanged, so
     * null stays null.
     */
    public static String decode(String str) {
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    public static String getName() {
        return name;
    }

    /**
     * Used by the connection-service-off call path; it fills number, ringtone, silent flag and
     * name like the legacy handler but arms no timeout and starts no activity.
     */
    private static void uodatePushCallData(Map<String, String> data) {
        GCMUtils.receivedNumber = data.get("number");
        String sound = null;
        if (data.containsKey(KEY_SOUND)) {
            sound = GCMUtils.decode(data.get(KEY_SOUND));
        }
        GCMUtils.isSilent = sound == null;
        if ("Ring1".equals(sound)) {
            sound = "ring_short";
        }
        GCMUtils.ringtone = sound;
        if (GCMUtils.ringtone == null || GCMUtils.ringtone.isEmpty()) {
            GCMUtils.ringtone = DEFAULT_RINGTONE;
        }

        GCMUtils.name = GCMUtils.receivedNumber;
        try {
            if (data.get("name") != null) {
                GCMUtils.name = GCMUtils.decode(data.get("name"));
            }
            if (GCMUtils.name.startsWith("\"")) {
                GCMUtils.name = GCMUtils.name.substring(1);
            }
            if (GCMUtils.name.endsWith("\"")) {
                GCMUtils.name = GCMUtils.name.substring(0, GCMUtils.name.length() - 1);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Per-messageId record: isCall and isCanceled drive the duplicate filter, and lastEventTime
     * drives the 5-minute pruning.
     */
    public static class CallEvent {
        public boolean isCanceled = false;
        public boolean isMissedCcall = false;
        public boolean isCall = false;

        public long lastEventTime = 0;
    }
}
