/*
 * Runs one process-wide manager that starts the SIP engine, drives it with a 20 ms timer and keeps
 * every call, whether from the engine or reported by the PBX, in one static list shared by the
 * static helpers. Each state change goes through onCallStateChangedProcess, which updates the
 * list, the ringer, the audio mode, the incoming-call state, the telecom connection and the call
 * service before the listeners hear of it on the main thread. PBX login runs on worker threads
 * with a small retry budget; when it succeeds, the chat connection and the PBX settings follow on
 * the dispatcher thread. Engine, network and timer callbacks post their work through
 * UIThreadDispatcher, and fields read across threads are volatile or held in concurrent
 * collections. createAndStart must run before getInstance, and destroy clears the static call maps
 * along with the engine.
 */
package org.linphone;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.PendingIntentCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.belribex.AuthenticationFailedResponse;
import com.belribex.CallService;
import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.UserDetails;
import com.belribex.core.ContextHelper;
import com.belribex.cti.App;
import com.belribex.cti.ChatConnector;
import com.belribex.cti.DefaultCoreListener;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.config.AdvancedSettingsRepository;
import com.belribex.cti.data.incomming_calls.IncomingCallManager;
import com.belribex.cti.data.source.calls.CallState;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.callevent.CallEventListener;
import com.belribex.cti.service.callevent.CallInfo;
import com.belribex.cti.service.deviceevent.DeviceEventListener;
import com.belribex.cti.service.deviceevent.DeviceInfo;
import com.belribex.cti.service.deviceevent.DeviceInfoKt;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti.webrtc.WebRtcCore;

import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.core.Factory;
import org.linphone.core.Friend;
import org.linphone.core.MediaDirection;
import org.linphone.core.PayloadType;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.gcm.GCMUtils;
import org.linphone.oldmediastream.Log;
import org.linphone.ui.AddressText;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Owns the SIP engine's Core and the app's calls. Made by LinphoneService.
 *
 * Calls are kept as CTICall wrappers in creation order: SIP calls of the Core, and calls that the
 * PBX reports over XMPP call events (calls on the user's other devices, or every call when SIP is
 * disabled). State changes of both reach the LinphoneSimpleListener listeners, the incoming-call
 * state, the ringer, the call service and the telecom connections.
 *
 * It also logs in to the PBX (its config gives the user details, mDetails, and the SIP account
 * that is registered in the Core) and starts the chat connection once the PBX answered.
 */
public class LinphoneManager implements CallEventListener, DeviceEventListener {
    private static final String TAG = "LinphoneManager";
    /**
     * The login budget for startPBX. connectionAttempts only returns to zero after a successful
     * login or an explicit reset, so once three failures happen while the network is connected,
     * later startPBX runs skip the loop at once until startPBXIfOverAttempts or
     * clearAttemptsConnection resets the counter.
     */
    private static final int MAX_PBX_ATTEMPTS = 3;
    /**
     * The id of the telecom phone account. initConnectionService registers the handle built from
     * it and deinitConnectionService unregisters that handle, so both must build it from the same
     * value.
     */
    private static final String PHONE_ACCOUNT_ID = "Belribex";

    /**
     * Set only by createAndStart and cleared only by destroy, both synchronized on the class.
     * getLc and getContext read it without the lock, so they copy it to a local first; a
     * concurrent destroy then can't null it between the check and the use.
     */
    private static LinphoneManager instance;
    /**
     * Copy-on-write, so a listener can be added or removed while a notification loop is running;
     * the loop keeps iterating its own snapshot. addListener keeps each listener at most once.
     */
    private static final List<LinphoneSimpleListener> simpleListeners = new CopyOnWriteArrayList<>();
    /**
     * Static, and cleared by destroy. Copy-on-write lets the counting and lookup loops iterate a
     * snapshot while state handling adds or removes calls. Calls stay in insertion order, so
     * getIncomingCall and getCurrentCTICall return the earliest matching call.
     */
    private static final List<CTICall> calls = new CopyOnWriteArrayList<>();
    /**
     * The telecom connection of each call. updateTelecomConnection maps the call's state onto the
     * connection and removes the entry once the call ends.
     */
    private static final Map<CTICall, TelConnectionService.TelConnection> connectionCalls = new ConcurrentHashMap<>();
    /**
     * Telecom connections that exist before their call does, keyed by the remote user. wrap hands
     * one over through attachPendingConnection when an engine call to that extension appears, and
     * removing the entry makes each connection usable only once.
     */
    private static final Map<String, TelConnectionService.TelConnection> pendingConnections = new ConcurrentHashMap<>();

    /** Last known presence of each colleague, by extension. */
    public static Map<String, ColleaguePresence> lastPresence = new ConcurrentHashMap<>();
    public static boolean isChatOnline = false;
    /** True while the app works against a failover PBX. */
    public static boolean isFailover = false;
    /** Function-key friends whose dialog state arrived and waits to be shown. */
    public static List<Friend> funktionalKeyStatList = new CopyOnWriteArrayList<>();
    /** The app's icon font. */
    public static Typeface font_awesome;

    /**
     * The config from the last successful authorize. It is null before login and after a full
     * logOut; isPBXReady also rejects an AuthenticationFailedResponse kept here.
     */
    public UserDetails mDetails;
    public String pbxHost = "";

    private final Context mContext;
    /**
     * The engine, wrapped in WebRtcCore. It is null before startCore, after stopCore and while SIP
     * is disabled, so each use reads it into a local and checks that local for null.
     */
    private Core mLc;
    /**
     * A daemon timer that posts the engine's iterate calls; only startCore creates it and only
     * stopCore cancels it.
     */
    private Timer mIterateTimer;
    private final CoreListenerImpl mCoreListener = new CoreListenerImpl();
    /**
     * Holds the registration state of the default account only, because other accounts' events are
     * filtered out in the listener. It goes back to None when the engine stops, and reSubscribedFK
     * waits for Ok.
     */
    private volatile RegistrationState mCurState = RegistrationState.None;
    private volatile boolean pbxReady;
    private volatile boolean updatedPBXUserInfo;
    /**
     * pbxStarting stops a second startPBX from launching another login thread while one is
     * running. frozen keeps network callbacks from making the engine reachable while the app is
     * frozen.
     */
    private volatile boolean pbxStarting;
    private volatile boolean frozen;
    private volatile int connectionAttempts;
    /**
     * Replaced as a whole on each device event and never changed in place, so readers keep
     * iterating the list they were given.
     */
    private List<DeviceInfo> devicesInfo = new ArrayList<>();
    private CTICall lastActiveCall;
    /**
     * A ringing call to answer once some other call reaches StreamsRunning; it is cleared when
     * used and when either call is removed.
     */
    private CTICall pendingAnswerCall;
    private String initialNativeCall;
    /**
     * Keys are CTICall.toString() values. processCallEvent opens the call screen only for a live
     * PBX call whose key is not here yet, and a call's key is dropped when the call leaves the
     * list.
     */
    private final Set<String> callsShown = ConcurrentHashMap.newKeySet();
    private final List<EcCalibrationListener> echoListeners = new CopyOnWriteArrayList<>();
    private volatile boolean ringingDisabled;
    private Ringtone ringtone;
    /**
     * Stops startRinging from starting a second ringtone and keeps checkRinging's 500 ms poll
     * going; only stopRinging clears it.
     */
    private boolean ringing;
    /**
     * Set by reSubscribedFK and cleared on every registration state other than Ok, so the next
     * successful registration subscribes the function keys again.
     */
    private boolean fkSubscribed;
    private ConnectivityManager.NetworkCallback networkCallback;

    private LinphoneManager(Context context) {
        // Keeps the application context, because the manager lives in a static field and must not
        // hold on to an activity.
        mContext = context.getApplicationContext();
    }

    // ---------------------------------------------------------------------------------------
    // Life cycle

    /** Makes the manager and starts the engine (unless SIP is disabled). Called by LinphoneService. */
    static synchronized LinphoneManager createAndStart(Context context) {
        // Only the first call creates and starts a manager. Later calls return the existing one
        // and ignore their context argument.
        if (instance == null) {
            instance = new LinphoneManager(context);
            instance.start();
        }
        return instance;
    }

    /** Stops the engine and drops the manager. Called by LinphoneService. */
    static synchronized void destroy() {
        if (instance == null) return;
        // The engine and the network callback are torn down before the instance is dropped,
        // because both are reached through it.
        instance.stopCore();
        instance.unregisterNetworkCallback();
        instance = null;
        // The call maps are static and outlive the instance. Without clearing them, a later
        // manager would see wrappers and telecom connections of the stopped engine.
        calls.clear();
        connectionCalls.clear();
        pendingConnections.clear();
    }

    public static synchronized boolean isInstanciated() {
        return instance != null;
    }

    public static synchronized LinphoneManager getInstance() {
        // Throws instead of returning null, so callers that may run without the service must check
        // isInstanciated first.
        if (instance == null) throw new IllegalStateException("LinphoneManager is not created: LinphoneService is not running");
        return instance;
    }

    public static Core getLc() {
        LinphoneManager m = instance;
        // Null both when no manager exists and when the manager has no engine, for example in
        // SIP-disabled mode.
        return m != null ? m.mLc : null;
    }

    public static Core getLcIfManagerNotDestroyedOrNull() {
        return getLc();
    }

    public static Context getContext() {
        LinphoneManager m = instance;
        if (m != null) return m.mContext;
        // Without a manager this falls back to the application object, so static helpers such as
        // getAppVersionName still get a context.
        return App.getInstance();
    }

    private void start() {
        try {
            // If the font fails to load, font_awesome stays null and start goes on.
            font_awesome = ResourcesCompat.getFont(mContext, R.font.belribex_icons);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The bundled ringtone, where RingtoneSelectDialog offers it.
        File bundled = new File(PbxHelper.getExternalStorageDirectory(mContext) + "/media/audio/ringtones/Belribex.wav");
        // The file is copied only when it is missing and its directory exists or can be made. The
        // loop copies 4 KB at a time until read reports no more bytes.
        if (!bundled.exists() && (bundled.getParentFile().isDirectory() || bundled.getParentFile().mkdirs())) {
            try (java.io.InputStream in = mContext.getResources().openRawResource(R.raw.belribex);
                 java.io.OutputStream out = new java.io.FileOutputStream(bundled)) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The network callback is registered even in SIP-disabled mode, because onNetworkChanged
        // also refreshes the status views.
        registerNetworkCallback();
        if (!LinphonePreferences.instance().isSipDisableMode()) {
            startCore();
            // The account from the last login is registered at once, before the PBX answers;
            // authorize later replaces it if the PBX gives other values.
            registerStoredAccount();
        }
    }

    private synchronized void startCore() {
        // Synchronized together with stopCore, and this check makes a call while the engine is
        // already running do nothing, for example from activateSip.
        if (mLc != null) return;
        String basePath = mContext.getFilesDir().getAbsolutePath();
        // The engine's config file lives in the app's files directory, so the engine's own
        // settings last between starts.
        Core core = Factory.instance().createCore(new File(basePath, ".linphonerc").getAbsolutePath(), null, mContext);
        mLc = new WebRtcCore(mContext, core);
        mLc.addListener(mCoreListener);
        // Settings are applied before start, so the engine starts with the stored echo
        // cancellation and mic gain.
        setDefaultLPSettings();
        mLc.start();
        // Reachability starts from the current network, so the engine does not try to register
        // while offline.
        mLc.setNetworkReachable(isNetworkConnected());
        mIterateTimer = new Timer("Linphone scheduler", true);
        // Every 20 ms, about 50 times a second, an iterate is posted to the dispatcher. The task
        // reads mLc each time, so a task posted after the engine was dropped does nothing.
        mIterateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(() -> {
                    Core lc = mLc;
                    if (lc != null) lc.iterate();
                });
            }
        }, 0, 20);
    }

    private synchronized void stopCore() {
        // The timer is cancelled before the engine stops, so no further iterate gets posted for
        // it.
        if (mIterateTimer != null) {
            mIterateTimer.cancel();
            mIterateTimer = null;
        }
        Core lc = mLc;
        if (lc == null) return;
        // Failures while tearing down are only logged; the engine is still dropped below.
        try {
            lc.terminateAllCalls();
            lc.removeListener(mCoreListener);
            lc.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mLc = null;
        // Reset so that getCurState and reSubscribedFK don't keep reporting Ok for an engine that
        // no longer exists.
        mCurState = RegistrationState.None;
    }

    /** Applies the stored audio settings to the engine. */
    public void setDefaultLPSettings() {
        Core lc = mLc;
        // Does nothing without an engine. startCore calls this again for each new engine, so the
        // settings are never lost between engines.
        if (lc == null) return;
        LinphonePreferences prefs = LinphonePreferences.instance();
        lc.setUserAgent(mContext.getString(R.string.app_name), getAppVersionName());
        lc.enableEchoCancellation(prefs.isEchoCancellationEnabled());
        lc.setMicGainDb(prefs.getMicGainF());
    }

    private SharedPreferences settings() {
        // The app's private settings file. Here it holds the PBX host and port, the stored SIP
        // account, blockIGUI and the External ringtone switch eEnaCheckBox.
        return mContext.getSharedPreferences(mContext.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
    }

    /** Registers the SIP account kept from the last PBX login, until the PBX answers again. */
    private void registerStoredAccount() {
        // After a logout nothing is registered. Missing keys come back as null, and
        // registerAccount then does nothing.
        if (LinphonePreferences.isLoggedOut()) return;
        SharedPreferences prefs = settings();
        registerAccount(prefs.getString("sip_account_user", null), prefs.getString("sip_account_password", null),
                prefs.getString("sip_account_domain", null));
    }

    /**
     * Replaces the engine's account with this SIP user (kept for the next start, as the engine's
     * own config would); registration follows at once.
     */
    private void registerAccount(String extension, String password, String domain) {
        Core lc = mLc;
        // If any value is missing, the current account stays as it is. An empty password passes
        // this check, but a null one does not.
        if (lc == null || extension == null || extension.isEmpty() || password == null || domain == null || domain.isEmpty()) return;
        // Stored before the engine is touched, so the next registerStoredAccount uses these same
        // values.
        settings().edit().putString("sip_account_user", extension).putString("sip_account_password", password)
                .putString("sip_account_domain", domain).apply();
        String host = LinphoneUtils.hostPortToStringURL(domain, null);
        ProxyConfig def = lc.getDefaultProxyConfig();
        // Same user and same domain as the default account, for example user 201 again on the same
        // host: if the password also matches, nothing is rebuilt, and registration is only
        // refreshed when it is not Ok.
        if (def != null && def.getIdentityAddress() != null && extension.equals(def.getIdentityAddress().getUsername())
                && domain.equals(def.getIdentityAddress().getDomain())) {
            AuthInfo old = lc.findAuthInfo(null, extension, domain);
            if (old != null && password.equals(old.getPassword())) {
                if (def.getState() != RegistrationState.Ok) lc.refreshRegisters();
                return;
            }
        }
        // Otherwise every account and credential is cleared first, so the engine holds exactly one
        // account and one credential.
        lc.clearProxyConfig();
        lc.clearAllAuthInfo();
        lc.addAuthInfo(lc.createAuthInfo(extension, null, password, null, null, domain));
        ProxyConfig cfg = lc.createProxyConfig();
        // The identity is sip:extension@host, and the server address forces TLS transport on the
        // same host.
        cfg.setIdentityAddress(lc.createAddress("sip:" + extension + "@" + host));
        cfg.setServerAddr("sip:" + host + ";transport=tls");
        cfg.enableRegister(true);
        lc.addProxyConfig(cfg);
        // Made the default, because onRegistrationStateChanged ignores every account that is not
        // the default.
        lc.setDefaultProxyConfig(cfg);
    }

    // ---------------------------------------------------------------------------------------
    // Network

    private void registerNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            // The system calls these callbacks on its own thread, so each one posts its work to
            // the dispatcher.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    UIThreadDispatcher.dispatch(() -> onNetworkChanged(true));
                }

                @Override
                public void onLost(Network network) {
                    // Asks for the current state instead of passing false, because another network
                    // may already have taken over as the default.
                    UIThreadDispatcher.dispatch(() -> onNetworkChanged(isNetworkConnected()));
                }
            };
            cm.registerDefaultNetworkCallback(networkCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The callback is dropped even if unregistering fails, so a later unregister does not
            // try it again.
            if (cm != null && networkCallback != null) cm.unregisterNetworkCallback(networkCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        networkCallback = null;
    }

    private void onNetworkChanged(boolean connected) {
        Core lc = mLc;
        // While frozen, network changes leave the engine unreachable; unfreezeApp sets
        // reachability again itself.
        if (lc != null && !frozen) lc.setNetworkReachable(connected);
        updateStatusToast();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // Uses the active network info, and reports false when there is no active network.
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public RegistrationState getCurState() {
        return mCurState;
    }

    // ---------------------------------------------------------------------------------------
    // PBX

    public UserDetails getDetails() {
        return mDetails;
    }

    /** True once the PBX config of the current login has been loaded. */
    public boolean isUpdatedPBXUserInfo() {
        return updatedPBXUserInfo;
    }

    public boolean isPBXReady() {
        // Requires a completed login, a loaded config, and a config that is not an authentication
        // failure.
        return pbxReady && mDetails != null && !(mDetails instanceof AuthenticationFailedResponse);
    }

    public int authorize() {
        return authorize(false);
    }

    /**
     * Loads the user's config from the PBX host and port stored at setup, keeps it as mDetails,
     * stores host, port and the PBX's addresses, and registers the SIP account it gives. Returns
     * 0 when done, 2 when no PBX is set up; unauthorized and network errors are thrown. Without
     * force an already loaded config is kept.
     */
    public int authorize(boolean force) {
        // Without force, a config that is already loaded means the method returns 0 at once and
        // sends no request.
        if (!force && isPBXReady()) return 0;
        SharedPreferences prefs = settings();
        String host = prefs.getString("host", "");
        // The port defaults to 443 when setup stored none.
        String port = prefs.getString("hostport", "443");
        if (host == null || host.isEmpty()) return 2;

        LinphonePreferences lp = LinphonePreferences.instance();
        // Host and port are stored before the request, so readers such as logOut and
        // saveUserFeatures see them even when this login fails.
        lp.setCurrentHost(host);
        lp.setCurrentPort(port);

        UserDetails details;
        // Runtime exceptions, including unauthorized, pass through unchanged, and checked ones are
        // wrapped. startPBX maps UnauthorizedException to 1 and every other exception to 2.
        try {
            details = PbxHelper.authenticate(host, port);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Apart from unauthorized, a failure to load the features is only logged, and the login
        // still counts as done.
        try {
            PbxHelper.getUserFeatures(host, port, details);
            details.transferToSettings(mContext);
        } catch (com.belribex.network.http.UnauthorizedException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }

        mDetails = details;
        pbxHost = host;
        lp.setPBXVersion(details.getVersion());
        lp.setUsernameString(details.getName());
        // The setup host comes first, then the PBX's own addresses without duplicates. For
        // example, host h with reported addresses h and x gives h, x.
        List<String> mainHosts = new ArrayList<>();
        mainHosts.add(host);
        if (details.getIPs() != null) {
            for (String ip : details.getIPs()) if (!mainHosts.contains(ip)) mainHosts.add(ip);
        }
        lp.setHostsData(mainHosts, details.getPORTs(), details.getFailoversIPs());

        if (!lp.isSipDisableMode()) {
            // Registration is posted to the dispatcher and uses the setup host as the SIP domain;
            // in SIP-disabled mode nothing is registered.
            UIThreadDispatcher.dispatch(() -> registerAccount(details.getExtension(), details.getPassword(), host));
        }
        // The flags are set last, so isPBXReady turns true only after mDetails and the stored
        // hosts are in place.
        pbxReady = true;
        updatedPBXUserInfo = true;
        return 0;
    }

    /** Forgets the loaded PBX config, so the next authorize loads it again. */
    public void pbxUpdatedClear() {
        pbxReady = false;
        updatedPBXUserInfo = false;
        UserDetails.setLastRequest(0);
    }

    /**
     * Logs in to the PBX on a worker thread (up to three tries), then starts the chat connection
     * and applies the PBX's settings. Nothing happens while no account is set up.
     */
    public void startPBX(final boolean force) {
        // Does nothing while a login thread runs, after a logout, or in offline mode.
        if (pbxStarting || LinphonePreferences.isLoggedOut() || LinphonePreferences.instance().isOfflineMode()) return;
        pbxStarting = true;
        new Thread(() -> {
            // Starts at 2, so when the budget is already used up and the loop does not run, the
            // run ends as a failure and onPBXStarted is not called.
            int ret = 2;
            try {
                // For example, with the network up: two failures raise connectionAttempts from 0
                // to 2, each followed by a 3 s wait; a third try that succeeds sets ret to 0.
                // Three failures raise it to 3 and the loop exits with ret 2.
                while (connectionAttempts < MAX_PBX_ATTEMPTS) {
                    try {
                        ret = authorize(force);
                    } catch (com.belribex.network.http.UnauthorizedException e) {
                        ret = 1;
                    } catch (Throwable t) {
                        Log.e(TAG, "PBX login failed", t);
                        ret = 2;
                    }
                    // Stops on success, on unauthorized, or when there is no network. A failure
                    // while offline therefore does not use up the budget.
                    if (ret == 0 || ret == 1 || !isNetworkConnected()) break;
                    connectionAttempts++;
                    Thread.sleep(3000);
                }
            } catch (InterruptedException ignored) {
            } finally {
                // Cleared even when the sleep is interrupted, so a later startPBX can run again.
                pbxStarting = false;
            }
            // Only success resets the counter and hands over to the dispatcher; an unauthorized
            // result leaves the counter as it is.
            if (ret == 0) {
                connectionAttempts = 0;
                UIThreadDispatcher.dispatch(this::onPBXStarted);
            }
        }, "PBX login").start();
    }

    private void onPBXStarted() {
        // The chat connection starts only after a successful login, because it relies on the PBX
        // being ready.
        ChatConnector.INSTANCE.startConnectingToXmpp();
        updateStatusToast();
        try {
            // PBX settings are applied only when a config is loaded; failures are logged.
            if (mDetails != null) AdvancedSettingsRepository.updateSettingsIfRequired(mContext, mDetails);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Marks the PBX as not connected (on network loss or before a new login). */
    public void stopPBX() {
        // Only the flags change; mDetails stays, so activateSip can still register the loaded
        // account.
        pbxReady = false;
        updatedPBXUserInfo = false;
    }

    /** Starts the PBX login again when an earlier one gave up. */
    public void startPBXIfOverAttempts() {
        // Runs only when no login is ready and none is in progress, and resets the budget so
        // startPBX's loop runs again.
        if (!isPBXReady() && !pbxStarting) {
            connectionAttempts = 0;
            startPBX(false);
        }
    }

    public void clearAttemptsConnection() {
        connectionAttempts = 0;
    }

    /**
     * Leaves the PBX: unregisters SIP and drops the chat connection. With keepAccount (offline
     * mode) the account stays for going online again; otherwise it is removed and the login screen
     * follows.
     */
    public void logOut(boolean keepAccount) {
        Core lc = mLc;
        if (lc != null) {
            // With keepAccount, the engine's logOut unregisters but keeps the account and
            // credentials, so going online can register again without the PBX.
            if (keepAccount) {
                lc.logOut();
            } else {
                lc.clearProxyConfig();
                lc.clearAllAuthInfo();
            }
        }
        if (!keepAccount) {
            // The stored account is removed too, so that registerStoredAccount does not register
            // it again on the next start.
            settings().edit().remove("sip_account_user").remove("sip_account_password").remove("sip_account_domain").apply();
        }
        stopPBX();
        try {
            ChatConnector.INSTANCE.deinitXmpp();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!keepAccount) {
            mDetails = null;
            // blockIGUI is kept in the settings, so the blocked state is still there after a
            // restart.
            settings().edit().putBoolean("blockIGUI", true).apply();
            // The URL is built on the calling thread, before the worker starts, from the current
            // host and port.
            final String baseUrl = PbxHelper.baseUrl(LinphonePreferences.instance().getCurrentHost(), LinphonePreferences.instance().getCurrentPort());
            new Thread(() -> {
                // Ends the session on the PBX with its cookies, then forgets them.
                try {
                    com.belribex.network.PbxApiHelper.logout(baseUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    com.belribex.network.http.PbxSessionKt.clearPbxSession(ContextHelper.getWxEncryptedSharedPreferences(mContext));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, "PBX logout").start();
            // The main screen is told only if it exists; otherwise the stored blockIGUI flag
            // stands.
            if (LinphoneActivity.isInstanciated()) LinphoneActivity.instance().OnBlockGUI();
        }
        updateStatusToast();
    }

    public void logOut() {
        logOut(false);
    }

    /** Starts the SIP engine (after SIP-disabled mode) and registers the account. */
    public void activateSip() {
        activateSip(null);
    }

    public void activateSip(Runnable onReady) {
        // Everything runs on the dispatcher in this order: start the engine (a no-op if it is
        // running), register, then run onReady, so the callback sees the account already set up.
        UIThreadDispatcher.dispatch(() -> {
            startCore();
            // Prefers the loaded PBX config and uses the current host as the domain, as authorize
            // does; without a usable config it falls back to the stored account.
            if (mDetails != null && !(mDetails instanceof AuthenticationFailedResponse)) {
                registerAccount(mDetails.getExtension(), mDetails.getPassword(), LinphonePreferences.instance().getCurrentHost());
            } else {
                registerStoredAccount();
            }
            if (onReady != null) onReady.run();
        });
    }

    /** SIP-disabled mode stops the SIP engine; leaving it starts the engine again. */
    public void setSipDisableMode(boolean disabled) {
        if (disabled) {
            // Stopping the engine is posted, while the function-key screen is told at once.
            UIThreadDispatcher.dispatch(this::stopCore);
            if (FKFragment.instance() != null) FKFragment.instance().onSipDeactivated();
        } else {
            activateSip();
        }
    }

    /** Sends the changed call features to the PBX, then reloads them. */
    public void saveUserFeatures(final String json) {
        // The config is read once, so a logOut that runs during the request cannot null it halfway
        // through.
        final UserDetails details = mDetails;
        if (details == null) return;
        new Thread(() -> {
            LinphonePreferences lp = LinphonePreferences.instance();
            String host = lp.getCurrentHost();
            String port = lp.getCurrentPort();
            try {
                // Saves, then reloads the features and applies the reply. On any failure the
                // dispatcher puts the previously loaded features back and shows a toast.
                PbxHelper.saveUserFeatures(details.getExtension(), details.getPassword(), host, port, json);
                PbxHelper.getUserFeatures(host, port, details);
                details.transferToSettings(mContext);
            } catch (Exception e) {
                Log.e(TAG, "saveUserFeatures failed", e);
                UIThreadDispatcher.dispatch(() -> {
                    restoreUserFeatures();
                    Toast.makeText(mContext, R.string.connection_error, Toast.LENGTH_SHORT).show();
                });
            }
        }, "Save user features").start();
    }

    /** Puts the call features loaded from the PBX back into the settings, dropping local edits. */
    public void restoreUserFeatures() {
        try {
            if (mDetails != null) mDetails.transferToSettings(mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The index of the host that first accepts a connection on the port within 3 s, or -1.
     */
    public int getIdOnlineHostFast(List<String> hosts, String port) {
        // A null or empty list, or a port that is not a number, gives -1 without starting any
        // threads.
        if (hosts == null || hosts.isEmpty()) return -1;
        final int p;
        try {
            p = Integer.parseInt(port);
        } catch (Exception e) {
            return -1;
        }
        // One thread for each host, so every probe starts at once and each is bounded by its own 3
        // s connect timeout.
        ExecutorService pool = Executors.newFixedThreadPool(hosts.size());
        try {
            CompletionService<Integer> cs = new ExecutorCompletionService<>(pool);
            for (int i = 0; i < hosts.size(); i++) {
                final int index = i;
                final String host = hosts.get(i);
                cs.submit(() -> {
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(host, p), 3000);
                        return index;
                    } catch (Exception e) {
                        return -1;
                    }
                });
            }
            // The whole wait is capped at 3.5 s, half a second more than the connect timeout, and
            // each poll waits only for the time that is left.
            long deadline = System.currentTimeMillis() + 3500;
            for (int i = 0; i < hosts.size(); i++) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) break;
                // Results arrive in the order the probes finish, failures included. For example,
                // hosts a and b: a fails after 50 ms and gives -1, so the loop polls again; b
                // connects after 200 ms and 1 is returned.
                Future<Integer> f = cs.poll(wait, TimeUnit.MILLISECONDS);
                if (f == null) break;
                int index = f.get();
                if (index >= 0) return index;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Interrupts probes that are still connecting once a winner is found or the time is
            // up.
            pool.shutdownNow();
        }
        return -1;
    }

    public static String getAppVersionName() {
        Context context = getContext();
        // Without a context, or when reading the version fails, "0.0.0" is returned.
        if (context == null) return "0.0.0";
        try {
            return ContextHelper.getAppVersionName(context);
        } catch (Exception e) {
            return "0.0.0";
        }
    }

    /** True while one of the app's screens is shown. */
    public static boolean appIsMaximize(Context context) {
        try {
            // Uses the process lifecycle; STARTED means at least one of the app's activities is
            // visible. The context argument is not read.
            return ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Freeze: in the background, with pushes working, the app drops its connections

    public void freezeApp() {
        // Repeated calls do nothing. The chat connection is told at once, while making the engine
        // unreachable is posted.
        if (frozen) return;
        frozen = true;
        ChatConnector.INSTANCE.onAppFreeze();
        UIThreadDispatcher.dispatch(() -> {
            Core lc = mLc;
            if (lc != null) lc.setNetworkReachable(false);
        });
    }

    public void unfreezeApp() {
        unfreezeApp(LinphonePreferences.instance().isSipDisableMode());
    }

    /** Connects again after freezeApp; SIP only when it is not disabled. */
    public void unfreezeApp(boolean sipDisabled) {
        if (!frozen) return;
        frozen = false;
        UIThreadDispatcher.dispatch(() -> {
            Core lc = mLc;
            // The engine is made reachable again only when SIP is not disabled; refreshing the
            // registers makes it register at once.
            if (lc != null && !sipDisabled) {
                lc.setNetworkReachable(isNetworkConnected());
                lc.refreshRegisters();
            }
        });
        // The chat connection learns whether the PBX is ready, and a login that gave up while
        // frozen gets a new budget.
        ChatConnector.INSTANCE.onAppUnfreeze(isPBXReady());
        startPBXIfOverAttempts();
    }

    public boolean isForceDisableConnection() {
        return frozen || LinphonePreferences.instance().isOfflineMode();
    }

    // ---------------------------------------------------------------------------------------
    // Calls: the list

    public static CTICall[] getCallsLp() {
        // Returns a snapshot array; later changes to the list do not show up in it.
        return calls.toArray(new CTICall[0]);
    }

    public static List<CTICall> getCallsList() {
        return new ArrayList<>(calls);
    }

    public static int getCallsNbLp() {
        return calls.size();
    }

    /** The calls that have not ended. */
    public static int getCallsNbLpC() {
        int n = 0;
        // A call counts while its state is anything but End, Released or Error, so calls on hold
        // and ringing calls are included.
        for (CTICall c : calls) if (!isEnded(getState(c))) n++;
        return n;
    }

    /** The live calls: being placed, answered or on hold. */
    public static int getCallsNbLpActive() {
        int n = 0;
        for (CTICall c : calls) if (isLiveCall(c)) n++;
        return n;
    }

    public static int getXmppCallsCount() {
        int n = 0;
        // Counts PBX-reported calls that have not ended; a PBX call that matched a SIP call of
        // this device counts as a SIP call instead.
        for (CTICall c : calls) if (isXMPPCall(c) && !isEnded(getState(c))) n++;
        return n;
    }

    private static boolean isEnded(Call.State s) {
        // A missing state counts as ended, so a wrapper whose state was never set is not counted
        // as a call that is going on.
        return s == null || s == Call.State.End || s == Call.State.Released || s == Call.State.Error;
    }

    private static boolean isIncoming(Call.State s) {
        return s == Call.State.IncomingReceived || s == Call.State.IncomingEarlyMedia;
    }

    private static boolean isOutgoing(Call.State s) {
        return s == Call.State.OutgoingInit || s == Call.State.OutgoingProgress
                || s == Call.State.OutgoingRinging || s == Call.State.OutgoingEarlyMedia;
    }

    private static boolean isActiveState(Call.State s) {
        // Outgoing, connected, streaming and renegotiating states; paused and ringing calls are
        // left out. getCurrentCTICall uses this set when the engine has no current call.
        return isOutgoing(s) || s == Call.State.Connected || s == Call.State.StreamsRunning
                || s == Call.State.Updating || s == Call.State.UpdatedByRemote || s == Call.State.Resuming;
    }

    /** The state of a call; a CTICall without an engine call has its own state. */
    public static Call.State getState(Call call) {
        // No call counts as Released. For a wrapper, the engine call's live state wins over the
        // state the wrapper stored at its last processed change.
        if (call == null) return Call.State.Released;
        if (call instanceof CTICall) {
            CTICall cti = (CTICall) call;
            Call ptr = cti.getCallPtr();
            return ptr != null ? ptr.getState() : cti.getState();
        }
        return call.getState();
    }

    /** The call's quality, 0 to 100. */
    public static int getQualityForCall(Call call) {
        if (call == null) return 0;
        // The engine rates quality from 0 to 5, and a negative value means unknown, which gives 0.
        // Scaling by 20 maps the rating to 0–100: 3.6 gives 72, and 5.2 would give 104, which is
        // capped to 100.
        float q = call.getCurrentQuality();
        if (q < 0) return 0;
        return Math.min(100, Math.round(q * 20));
    }

    public static boolean isLPCall(Call call) {
        if (call == null) return false;
        // A plain engine call always counts; a wrapper counts only when it holds an engine call.
        if (call instanceof CTICall) return ((CTICall) call).getCallPtr() != null;
        return true;
    }

    public static boolean isXMPPCall(CTICall call) {
        // A call without an engine call but with PBX data. A PBX report that matched a SIP call of
        // this device keeps its engine call and so does not count here.
        return call != null && call.getCallPtr() == null && call.getCallInfoPtr() != null;
    }

    /** Ended calls and PBX service calls (voicemail and the like) get no call page. */
    public static boolean isIgnoreCall(CTICall call) {
        // A null call is ignored too, so callers need no null check of their own.
        if (call == null) return true;
        if (isEnded(getState(call))) return true;
        return isXMPPCall(call) && call.getCallInfoPtr().isService();
    }

    public static boolean isVideoCall(CTICall call) {
        // PBX-reported calls have null params, and the container then reports false, so they never
        // count as video calls.
        return getRemoteParam(call).videoEnabled() || getVideoEnabledLocal(call);
    }

    /** True for a call that is being placed, answered or on hold. */
    public static boolean isLiveCall(Call call) {
        // Paused calls count as live; ringing and ended calls do not.
        Call.State s = getState(call);
        return call != null && !isEnded(s) && !isIncoming(s);
    }

    public static CTICall getIncomingCall() {
        // The first ringing call in list order, which is the earliest one added.
        for (CTICall c : calls) if (isIncoming(getState(c))) return c;
        return null;
    }

    public static boolean isIncomingCall() {
        return getIncomingCall() != null;
    }

    /** True when a call other than a ringing one is going on. */
    public static boolean isActiveCall() {
        for (CTICall c : calls) {
            Call.State s = getState(c);
            // Paused calls count too, unlike getCurrentCTICall's fallback.
            if (!isEnded(s) && !isIncoming(s)) return true;
        }
        return false;
    }

    public static boolean isAnyRealLinphoneCallActive() {
        for (CTICall c : calls) if (isLPCall(c) && !isEnded(getState(c))) return true;
        return false;
    }

    public static String getCallIdStr(CTICall call) {
        return call == null ? null : call.getCallId();
    }

    public static CTICall getLinphoneCallFromId(String id) {
        if (id == null) return null;
        // Linear search by call id, the engine's call-log id or the PBX's id; a null id finds
        // nothing.
        for (CTICall c : calls) if (id.equals(c.getCallId())) return c;
        return null;
    }

    public static String getRemoteContact(Call call) {
        if (call == null) return null;
        // The ternary keeps plain engine calls from being cast. PBX calls give their reported
        // number instead of a SIP URI.
        if (isXMPPCall(call instanceof CTICall ? (CTICall) call : null)) {
            return ((CTICall) call).getCallInfoPtr().getPhoneNumber();
        }
        Address a = call.getRemoteAddress();
        // Falls back to the engine's string form when the call has no address object.
        return a != null ? a.asString() : call.getRemoteAddressAsString();
    }

    public static CallParamContainer.CallParams getRemoteParam(Call call) {
        // Wrapping the possibly null params lets screens read them without checking for null.
        return new CallParamContainer.CallParams(call != null ? call.getRemoteParams() : null);
    }

    public static CallParamContainer.CallParams getLocalParam(Call call) {
        return new CallParamContainer.CallParams(call != null ? call.getCurrentParams() : null);
    }

    public static boolean getVideoEnabledLocal(Call call) {
        return getLocalParam(call).videoEnabled();
    }

    /** The video direction of the current call, Inactive without one. */
    public static MediaDirection getCurCallVideoMode() {
        Core lc = getLc();
        Call call = lc != null ? lc.getCurrentCall() : null;
        // Inactive when there is no current call or video is off; otherwise the direction the
        // local params ask for.
        if (call == null || !getLocalParam(call).videoEnabled()) return MediaDirection.Inactive;
        return getLocalParam(call).getVideoDirection();
    }

    public static CallParamContainer.Address getRemoteAddress(CTICall call) {
        if (call == null) return null;
        // For an engine call, a missing remote address gives null rather than an empty address.
        if (call.getCallPtr() != null) {
            Address a = call.getCallPtr().getRemoteAddress();
            return a != null ? new CallParamContainer.Address(a) : null;
        }
        CallInfo info = call.getCallInfoPtr();
        // A PBX call uses the reported number and name, and an empty name becomes null; a wrapper
        // without PBX data falls back to its remote extension.
        String number = info != null ? info.getPhoneNumber() : call.getRemoteExtension();
        String name = info != null && !info.getName().isEmpty() ? info.getName() : null;
        return new CallParamContainer.Address(number, name);
    }

    public static void pauseCall(Call call) {
        Core lc = getLc();
        // A wrapper pauses itself, which covers PBX calls; a plain engine call is paused through
        // the engine when one exists.
        if (call instanceof CTICall) {
            ((CTICall) call).pause();
        } else if (lc != null && call != null) {
            lc.pauseCall(call);
        }
    }

    public CTICall getCurrentCTICall() {
        Core lc = mLc;
        Call current = lc != null ? lc.getCurrentCall() : null;
        // The engine's current call comes first, mapped to its wrapper. When the engine has none,
        // the first call in an active state is taken, which is how PBX-reported calls become
        // current.
        if (current != null) {
            CTICall cti = findWrapper(current);
            if (cti != null) return cti;
        }
        for (CTICall c : calls) if (isActiveState(getState(c))) return c;
        return null;
    }

    public Call getCurrentCall() {
        Core lc = mLc;
        return lc != null ? lc.getCurrentCall() : null;
    }

    public CTICall getLastActiveCall() {
        CTICall c = lastActiveCall;
        // A call that has left the list is no longer returned, even if lastActiveCall still points
        // at it.
        return c != null && calls.contains(c) ? c : null;
    }

    public void setLastActiveCall(CTICall call) {
        lastActiveCall = call;
    }

    public void addCallShown(String call) {
        callsShown.add(call);
    }

    private static CTICall findWrapper(Call call) {
        if (call == null) return null;
        if (call instanceof CTICall) return (CTICall) call;
        // Matches wrappers by the identity of their engine call object, not by equality.
        for (CTICall c : calls) if (c.getCallPtr() == call) return c;
        return null;
    }

    /** The wrapper of an engine call, made (and listed) on first sight. */
    private CTICall wrap(Call call) {
        // The check without the lock covers the usual case. The second check inside the lock stops
        // two threads from both adding a wrapper for the same engine call.
        CTICall cti = findWrapper(call);
        if (cti != null) return cti;
        synchronized (calls) {
            cti = findWrapper(call);
            if (cti != null) return cti;
            cti = new CTICall(call);
            cti.setDir(call.getDir());
            String callId = call.getCallLog() != null ? call.getCallLog().getCallId() : null;
            // The engine's call-log id when there is one, else a random UUID, so the wrapper still
            // gets an id that getLinphoneCallFromId can find.
            cti.setCallId(callId != null ? callId : UUID.randomUUID().toString());
            if (call.getRemoteAddress() != null) cti.setRemoteExtension(call.getRemoteAddress().getUsername());
            calls.add(cti);
        }
        // Done after the wrapper is listed, so the handed-over connection gets its state straight
        // from the list's call.
        attachPendingConnection(cti);
        return cti;
    }

    // ---------------------------------------------------------------------------------------
    // Calls: placing, answering, ending

    public void newOutgoingCall(AddressText address, int callType) {
        String to = address.getText().toString();
        newOutgoingCall(to, to, callType);
    }

    /**
     * Places a call. Call type 3 asks the PBX to call the user back and then connect the number;
     * any other type calls over SIP. A destination that is no address is thrown out.
     */
    public void newOutgoingCall(String to, String displayName, int callType) {
        // Blank destinations are ignored. The number is stored as the last number even for type 3,
        // which goes to the PBX and never creates a wrapper.
        if (to == null || to.trim().isEmpty()) return;
        LinphonePreferences.instance().setLastNumber(to);
        if (callType == 3) {
            PbxHelper.callMobility(LinphonePreferences.instance().getCurrentHost(), LinphonePreferences.instance().getCurrentPort(), to);
            return;
        }
        Core lc = mLc;
        // Without an engine, or without a network, a toast is shown and nothing is thrown.
        if (lc == null || !lc.isNetworkReachable()) {
            UIThreadDispatcher.dispatch(() -> Toast.makeText(mContext, R.string.error_network_unreachable, Toast.LENGTH_SHORT).show());
            return;
        }
        // Spaces are removed from plain numbers but kept in addresses that contain @; for example
        // "0 30 12" becomes "03012".
        Address address = lc.interpretUrl(to.contains("@") ? to : to.replace(" ", ""));
        if (address == null) throw new IllegalArgumentException("Wrong destination address: " + to);
        // The display name is set only when it adds something beyond the destination itself.
        if (displayName != null && !displayName.isEmpty() && !displayName.equals(to)) address.setDisplayName(displayName);
        LinphonePreferences prefs = LinphonePreferences.instance();
        // Video is offered only when the setting to start video calls and video itself are both
        // enabled.
        boolean video = prefs.shouldInitiateVideoCall() && prefs.isVideoEnabled();
        boolean lowBandwidth = !LinphoneUtils.isHightBandwidthConnection(mContext);
        Call call = CallManager.getInstance().inviteAddress(address, video, lowBandwidth);
        // A refused invite yields no wrapper and no screen.
        if (call == null) return;
        // Wrapped now, so the engine's state callbacks find this same wrapper, and set as last
        // active, so the call screen can show it at once.
        CTICall cti = wrap(call);
        lastActiveCall = cti;
        if (LinphonePreferences.isConnectionServiceOn()) {
            placeTelecomCall(cti, address);
        } else {
            IncomingCallActivity.startIncallScreen();
        }
    }

    /** Ends the current call, else a ringing one. */
    public void terminateCall() {
        CTICall call = getCurrentCTICall();
        // When nothing is active, a ringing call is declined instead.
        if (call == null) call = getIncomingCall();
        if (call != null) call.terminate();
    }

    /** Answers a ringing call, if there is one. */
    public boolean acceptCallIfIncomingPending() {
        CTICall incoming = getIncomingCall();
        if (incoming == null) return false;
        IncomingCallActivity.answer(incoming);
        return true;
    }

    public boolean acceptCallWithParams(CTICall call, CallParams params) {
        Core lc = mLc;
        if (call == null) return false;
        // The ringtone is stopped before accepting, so a slow accept does not keep it ringing.
        stopRinging();
        try {
            // An engine call is accepted through the engine and fails without one; a PBX call
            // accepts through its own wrapper. Any exception gives false.
            if (call.getCallPtr() != null) {
                if (lc == null) return false;
                lc.acceptCallWithParams(call.getCallPtr(), params);
            } else {
                call.acceptWithParams(params);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "acceptCallWithParams failed", e);
            return false;
        }
    }

    /** Answers the call after the delay (an intercom call); silent when asked. */
    public void answerDelay(final CTICall call, long delayMs, boolean silent) {
        if (silent) disableRinging(true);
        UIThreadDispatcher.dispatchDelayed(() -> {
            // Answers only if the call is still ringing when the delay ends, so a call the caller
            // has hung up meanwhile is left alone.
            if (call != null && isIncoming(getState(call))) IncomingCallActivity.answer(call);
        }, delayMs);
    }

    /** Remembers a call to answer once the current call's video has been turned off. */
    public void setIsAnswerCall(CTICall call) {
        pendingAnswerCall = call;
    }

    /** Turns on video in the current call. */
    public void addVideo(boolean initiator) {
        Core lc = mLc;
        Call call = lc != null ? lc.getCurrentCall() : null;
        if (call == null) return;
        // The camera is turned on and params are made from the call's current ones, so only the
        // video settings change when the engine updates the call.
        call.enableCamera(true);
        CallParams params = lc.createCallParams(call);
        params.enableVideo(true);
        params.setVideoDirection(MediaDirection.SendRecv);
        lc.updateCall(call, params);
    }

    /** Plays the key's tone locally (the digit itself is sent by the caller). */
    public void playDtmf(Context context, char dtmf) {
        Core lc = mLc;
        if (lc == null) return;
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent unless the ringer mode is normal, which keeps the tone off in silent and vibrate
        // modes.
        if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
        lc.playDtmf(dtmf, -1);
    }

    /** A short tone telling that the call's audio is lost. */
    public void offHookSound() {
        try {
            // Volume 80 on the voice-call stream for 500 ms. The generator is released 600 ms
            // later, after the tone has ended.
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
            tone.startTone(ToneGenerator.TONE_SUP_CONGESTION, 500);
            UIThreadDispatcher.dispatchDelayed(tone::release, 600);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Ringing

    /** While disabled, incoming calls do not ring (and a ringing one stops). */
    public void disableRinging(boolean disabled) {
        ringingDisabled = disabled;
        // Turning it off does not restart a ringtone; ringing starts again only with the next
        // incoming state.
        if (disabled) stopRinging();
    }

    private void startRinging() {
        // Nothing rings while ringing is disabled, while the incoming-call manager mutes sound, or
        // while a ringtone already plays.
        if (ringingDisabled || IncomingCallManager.INSTANCE.isDisableSound() || ringing) return;
        ringing = true;
        try {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // The ringtone plays only in normal mode, while vibration also runs in vibrate mode
            // when it is enabled in the settings.
            if (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                Uri uri = ringtoneUri(getIncomingCall());
                // A "none" choice leaves ringtone null, so the call only vibrates, if vibration
                // applies.
                ringtone = "none".equals(uri.toString()) ? null : RingtoneManager.getRingtone(mContext, uri);
                if (ringtone != null) ringtone.play();
            }
            if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_SILENT && LinphonePreferences.instance().isVibrationOn()) {
                Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                // No delay, then 1 s on and 1 s off; repeat index 1 loops from the "on" step until
                // stopRinging cancels it.
                if (vibrator != null) vibrator.vibrate(new long[]{0, 1000, 1000}, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the 500 ms poll that stops the ring once no call rings or ringing is muted.
        UIThreadDispatcher.dispatchDelayed(this::checkRinging, 500);
    }

    /**
     * The ringtone chosen under External (or "none") for a caller who is no colleague, while the
     * External set is activated; else the default. Whitelist and blacklist ones are not used: the
     * PBX keeps those lists, and nothing here tells whether the caller is on one.
     */
    private Uri ringtoneUri(CTICall call) {
        // For example, extension 555 that is not in the colleague list, with the External switch
        // on, gets the External ringtone; a colleague, or any caller while the switch is off, gets
        // the system default.
        String ext = call != null ? LinphoneUtils.getUsernameFromAddress(call.getRemoteAddressAsString()) : null;
        if (ext != null && !ext.isEmpty() && settings().getBoolean("eEnaCheckBox", false)
                && ColleaguesDataSource.getInstance(mContext).getColleagueLocal(ext) == null) {
            return LinphonePreferences.instance().getRingtoneExternal(mContext);
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    private void checkRinging() {
        if (!ringing) return;
        // Stops when no call rings or ringing has been muted; otherwise checks again in 500 ms.
        if (getIncomingCall() == null || ringingDisabled || IncomingCallManager.INSTANCE.isDisableSound()) {
            stopRinging();
        } else {
            UIThreadDispatcher.dispatchDelayed(this::checkRinging, 500);
        }
    }

    private void stopRinging() {
        try {
            // Works when nothing is ringing, so state handling can call it on any change.
            if (ringtone != null) ringtone.stop();
            Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) vibrator.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ringtone = null;
        ringing = false;
    }

    // ---------------------------------------------------------------------------------------
    // Audio routes

    private AudioManager audioManager() {
        return (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void routeAudioToSpeaker() {
        // Bluetooth audio is switched off first, so the speaker setting decides where the sound
        // goes.
        BluetoothManager.getInstance().disableBluetoothSCO();
        AudioManager am = audioManager();
        if (am != null) am.setSpeakerphoneOn(true);
    }

    public void routeAudioToReceiver() {
        BluetoothManager.getInstance().disableBluetoothSCO();
        AudioManager am = audioManager();
        if (am != null) am.setSpeakerphoneOn(false);
    }

    public void routeAudioToBluetoothAsync() {
        UIThreadDispatcher.dispatch(() -> BluetoothManager.getInstance().routeAudioToBluetooth());
    }

    public boolean canRouteAudioToBluetooth() {
        return BluetoothManager.getInstance().isBluetoothHeadsetAvailable();
    }

    /** 0 Bluetooth, 1 speaker, 2 earpiece. */
    public int getSoundSource() {
        AudioManager am = audioManager();
        if (am == null) return 2;
        // Bluetooth is checked first, so an active headset wins over the speaker flag.
        if (am.isBluetoothScoOn()) return 0;
        if (am.isSpeakerphoneOn()) return 1;
        return 2;
    }

    public void enableSpeaker(boolean enable) {
        if (enable) routeAudioToSpeaker();
        else routeAudioToReceiver();
    }

    /** Opens the communication audio path (voicemail played over a headset). */
    public void startMicroPhone() {
        AudioManager am = audioManager();
        if (am != null) am.setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    public void stopMicroPhone() {
        AudioManager am = audioManager();
        // Only when no call is still unfinished, so ending voicemail playback does not take the
        // audio mode away from a call.
        if (am != null && getCallsNbLpC() == 0) am.setMode(AudioManager.MODE_NORMAL);
    }

    // ---------------------------------------------------------------------------------------
    // Call state handling

    public static void addListener(LinphoneSimpleListener listener) {
        // Null listeners and duplicates are ignored.
        if (listener != null && !simpleListeners.contains(listener)) simpleListeners.add(listener);
    }

    public static void removeListener(LinphoneSimpleListener listener) {
        simpleListeners.remove(listener);
    }

    /**
     * One call's new state: updates the lists, the ringing and incoming-call state, the call
     * service and the telecom connection, then tells the listeners.
     */
    public void onCallStateChangedProcess(Core lc, CTICall call, Call.State state, String message) {
        if (call == null) return;
        // The state is stored on the wrapper first. PBX calls have no engine call, so getState
        // reads exactly this value for them.
        call.setState(state);
        // Calls missing from the list are added back unless Released, which also lists PBX calls
        // that enter this way.
        if (!calls.contains(call) && state != Call.State.Released) calls.add(call);

        boolean sipDisabled = LinphonePreferences.instance().isSipDisableMode();
        if (isIncoming(state)) {
            // A call that a push has already answered or declined skips the ringing below.
            if (call.getCallPtr() != null && GCMUtils.tryAnswerCallOrDecline(call)) {
                // answered or declined already from the push
            } else if (call.getCallPtr() != null || sipDisabled) {
                IncomingCallManager.INSTANCE.setSipCallState(CallState.INCOMING);
                if (LinphonePreferences.isConnectionServiceOn()) {
                    addTelecomIncomingCall(call);
                } else {
                    startRinging();
                    if (LinphoneService.isReady()) LinphoneService.instance().onIncomingReceived();
                }
            }
        } else {
            // Ringing stops only when no call is ringing anymore, so a second ringing call keeps
            // the ringtone going.
            if (getIncomingCall() == null) {
                stopRinging();
                IncomingCallManager.INSTANCE.setSipCallState(getCallsNbLpC() > 0 ? CallState.IN_CALL : CallState.IDLE);
            }
        }

        if (state == Call.State.StreamsRunning || state == Call.State.Connected) {
            lastActiveCall = call;
            AudioManager am = audioManager();
            // The communication audio mode is set only for engine calls, because PBX calls carry
            // no audio on this device.
            if (am != null && call.getCallPtr() != null) am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            CTICall pending = pendingAnswerCall;
            // A waiting answer fires only when some other call's streams are running, for example
            // once its video has been turned off.
            if (pending != null && pending != call && state == Call.State.StreamsRunning) {
                pendingAnswerCall = null;
                IncomingCallActivity.answer(pending);
            }
        }

        // Engine calls leave the list at Released. PBX calls never get Released, so they leave at
        // End.
        if (state == Call.State.Released || (call.getCallPtr() == null && state == Call.State.End)) {
            calls.remove(call);
            callsShown.remove(call.toString());
            if (lastActiveCall == call) lastActiveCall = null;
            if (pendingAnswerCall == call) pendingAnswerCall = null;
            // With the last unfinished call gone, audio returns to normal mode on the earpiece and
            // Bluetooth audio is released.
            if (getCallsNbLpC() == 0) {
                AudioManager am = audioManager();
                if (am != null) {
                    am.setMode(AudioManager.MODE_NORMAL);
                    am.setSpeakerphoneOn(false);
                }
                BluetoothManager.getInstance().disableBluetoothSCO();
                IncomingCallManager.INSTANCE.setSipCallState(CallState.IDLE);
            }
        }

        // Runs after the list changes, so a connection that is disconnected here belongs to a call
        // already removed.
        updateTelecomConnection(call, state);
        // The call service handles engine calls only, and only while an engine exists.
        if (lc != null && call.getCallPtr() != null) {
            try {
                CallService.handleCallStateChanged(mContext, lc, state);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        final CTICall c = call;
        Runnable notify = () -> {
            for (LinphoneSimpleListener l : simpleListeners) {
                if (l instanceof LinphoneSimpleListener.LinphoneOnCallStateChangedListener) {
                    try {
                        ((LinphoneSimpleListener.LinphoneOnCallStateChangedListener) l).onCallStateChanged(c, state, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Listeners always run on the main looper; the call is direct when already on it.
        if (Looper.myLooper() == Looper.getMainLooper()) notify.run();
        else UIThreadDispatcher.dispatch(notify);
    }

    private class CoreListenerImpl implements DefaultCoreListener {
        @Override
        public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
            if (call == null || state == null) return;
            // A Released call is only looked up, never wrapped, so a call that has already left
            // the list is not listed again.
            CTICall cti = state == Call.State.Released ? findWrapper(call) : wrap(call);
            if (cti == null) return;
            onCallStateChangedProcess(mLc, cti, state, message);
        }

        @Override
        public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
            Core lc = mLc;
            // Events from accounts other than the default are ignored. Without a default account,
            // every event is accepted.
            if (lc != null && lc.getDefaultProxyConfig() != null && proxyConfig != lc.getDefaultProxyConfig()) return;
            mCurState = state;
            if (state == RegistrationState.Ok) onRegistered();
            // Any state but Ok means the function keys must subscribe again after the next
            // registration.
            if (state != RegistrationState.Ok) fkSubscribed = false;
            UIThreadDispatcher.dispatch(() -> {
                try {
                    if (LinphoneActivity.isInstanciated()) {
                        LinphoneActivity.instance().onRegistrationStateChanged(core, proxyConfig, state, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateStatusToast();
            });
        }

        @Override
        public void onNotifyPresenceReceived(Core core, Friend friend) {
            if (friend == null) return;
            // Queued in a copy-on-write list; FKFragment is then told on the dispatcher that
            // dialog state has arrived.
            funktionalKeyStatList.add(friend);
            UIThreadDispatcher.dispatch(FKFragment::onNotifyPresenceReceived);
        }

        @Override
        public void onCallEncryptionChanged(Core core, Call call, boolean encrypted, String authenticationToken) {
            for (LinphoneSimpleListener l : simpleListeners) {
                if (l instanceof LinphoneSimpleListener.LinphoneOnCallEncryptionChangedListener) {
                    ((LinphoneSimpleListener.LinphoneOnCallEncryptionChangedListener) l)
                            .onCallEncryptionChanged(call, encrypted, authenticationToken);
                }
            }
        }

        @Override
        public void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {
            // Called directly on the engine's thread, not posted.
            for (EcCalibrationListener l : echoListeners) l.onEcCalibrationStatus(status, delayMs);
        }
    }

    /** After registering: a push-answered call is picked up, a number dialled offline is called. */
    private void onRegistered() {
        UIThreadDispatcher.dispatch(() -> {
            try {
                GCMUtils.tryPickUpCall();
                if (GCMUtils.isNumberOffline()) {
                    String number = GCMUtils.getNumberOffline();
                    int type = LinphonePreferences.instance().getCallTupe();
                    // A stored call type 3 keeps its callback path; any other type is placed as
                    // type 2.
                    newOutgoingCall(number, number, type == 3 ? 3 : 2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Calls reported by the PBX over XMPP, and the user's devices

    @Override
    public void onCallEventReceived(List<CallInfo> callsInfo) {
        // Events are handled on the dispatcher, so the list changes happen on one thread.
        UIThreadDispatcher.dispatch(() -> processCallEvent(callsInfo));
    }

    private void processCallEvent(List<CallInfo> callsInfo) {
        // A first entry of type "state" marks a full snapshot, and PBX calls missing from it are
        // ended below. Other batches only update the calls they name.
        boolean fullState = !callsInfo.isEmpty() && "state".equals(callsInfo.get(0).getEventType());
        Set<CTICall> seen = new HashSet<>();
        for (CallInfo info : callsInfo) {
            CTICall cti = findByCallInfo(info);
            Call.State state = xmppState(info);
            if (cti != null && cti.getCallPtr() != null) {
                // the same call as a SIP call of this device: only its PBX data is kept
                cti.setCallInfoPtr(info);
                // Marked as seen as well, though the final sweep only ends PBX-only calls anyway.
                seen.add(cti);
                continue;
            }
            if (state == Call.State.Released) {
                // Ending an unknown call does nothing; ending a known one removes it through End.
                if (cti != null) endXmppCall(cti);
                continue;
            }
            if (cti == null) {
                cti = new CTICall(info);
                // A new PBX call takes the PBX's remote call id, or the channel when that id is
                // empty.
                cti.setCallId(!info.getRemoteCallId().isEmpty() ? info.getRemoteCallId() : info.getChannel());
                calls.add(cti);
            }
            cti.setCallInfoPtr(info);
            cti.setRemoteExtension(info.getPhoneNumber());
            cti.setDir(info.getCallDirection());
            cti.setDuration(info.getDuration());
            seen.add(cti);
            // Only real changes are processed, so a repeated report of the same state neither
            // rings again nor notifies twice.
            if (getState(cti) != state) {
                onCallStateChangedProcess(mLc, cti, state, info.getCauseMessage());
            }
            if (isLiveCall(cti) && !isIgnoreCall(cti) && !callsShown.contains(cti.toString())) IncomingCallActivity.startIncallScreen();
        }
        if (fullState) {
            // Iterates a snapshot, so endXmppCall can remove calls while the loop runs.
            for (CTICall c : calls) {
                if (isXMPPCall(c) && !seen.contains(c)) endXmppCall(c);
            }
        }
        if (InCallFragment.isInstanciated()) InCallFragment.instance().updateFragmentCallsAsync(); // the PBX's data (record, names)
    }

    /** The state of a PBX-reported call; an incoming call that rings is IncomingReceived. */
    private static Call.State xmppState(CallInfo info) {
        // Any cause means ended. A ringing incoming report becomes IncomingReceived; everything
        // else keeps the state the PBX reported.
        if (info.getCause() != null) return Call.State.Released;
        if (info.isRingState() && info.getCallDirection() == Call.Dir.Incoming) return Call.State.IncomingReceived;
        return info.getCallState();
    }

    private static CTICall findByCallInfo(CallInfo info) {
        for (CTICall c : calls) {
            if (c.getCallPtr() != null) {
                // An engine call matches by its call id; an empty remote id never matches.
                if (!info.getRemoteCallId().isEmpty() && info.getRemoteCallId().equals(c.getCallId())) return c;
                continue;
            }
            CallInfo known = c.getCallInfoPtr();
            // A PBX call matches by channel; an empty channel never matches.
            if (known != null && !info.getChannel().isEmpty() && info.getChannel().equals(known.getChannel())) return c;
        }
        return null;
    }

    private void endXmppCall(CTICall call) {
        // End is enough, because onCallStateChangedProcess removes calls that have no engine call
        // at End.
        onCallStateChangedProcess(mLc, call, Call.State.End, "Call ended");
    }

    /** The PBX reports no calls: every PBX-reported call ends. */
    @Override
    public void onCallEventClear() {
        UIThreadDispatcher.dispatch(() -> {
            // Iterates a snapshot, so removal during the loop is fine.
            for (CTICall c : calls) if (isXMPPCall(c)) endXmppCall(c);
        });
    }

    @Override
    public void onDeviceEventReceived(List<DeviceInfo> devices) {
        // Copied into a new list, and null gives an empty list, so readers never see null.
        devicesInfo = devices != null ? new ArrayList<>(devices) : new ArrayList<>();
    }

    public List<DeviceInfo> getDevicesInfo() {
        return devicesInfo;
    }

    public boolean isCallContinuityDeviceActive(String deviceId) {
        if (deviceId == null) return false;
        for (DeviceInfo d : devicesInfo) if (deviceId.equals(d.getId())) return true;
        return false;
    }

    /** The id under which the PBX lists this device, or null. */
    public String getCurrentDeviceId() {
        // The first device that DeviceInfoKt marks as this one.
        for (DeviceInfo d : devicesInfo) if (DeviceInfoKt.isCurrentDevice(d)) return d.getId();
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Telecom connection service

    public static PhoneAccountHandle getPhoneAccountHandle(Context context) {
        return new PhoneAccountHandle(new ComponentName(context, TelConnectionService.class), PHONE_ACCOUNT_ID);
    }

    /**
     * Registers the app's phone account with the system, so calls can go through the native call
     * screens once the user enables it. Stores the setting; false when the device can't.
     */
    public boolean initConnectionService() {
        try {
            // Devices without the connection-service feature are refused before the telecom
            // service is asked.
            if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE)) return false;
            TelecomManager tm = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return false;
            PhoneAccount account = PhoneAccount.builder(getPhoneAccountHandle(mContext), mContext.getString(R.string.app_name))
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_VIDEO_CALLING)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                    .build();
            tm.registerPhoneAccount(account);
            LinphonePreferences.instance().setConnectionService(true);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "initConnectionService failed", e);
            return false;
        }
    }

    public void deinitConnectionService() {
        // The setting is cleared first, so the feature is off even when unregistering fails.
        LinphonePreferences.instance().setConnectionService(false);
        try {
            TelecomManager tm = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null) tm.unregisterPhoneAccount(getPhoneAccountHandle(mContext));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getInitialNativeCall() {
        return initialNativeCall;
    }

    public void setInitialNativeCall(String callId) {
        initialNativeCall = callId;
    }

    public void putConnectionServiceCall(CTICall call, TelConnectionService.TelConnection connection) {
        if (call == null || connection == null) return;
        connectionCalls.put(call, connection);
        // The connection gets the call's current state at once, so a connection made late still
        // catches up.
        updateTelecomConnection(call, getState(call));
    }

    /** A connection that waits for the call to this user, which is placed once the app is online. */
    public static void putConnectionServiceCall(String user, long time, TelConnectionService.TelConnection connection) {
        // The time is not read. A newer connection for the same user replaces the older one.
        if (user != null && connection != null) pendingConnections.put(user, connection);
    }

    private void attachPendingConnection(CTICall call) {
        String user = call.getRemoteExtension();
        if (user == null) return;
        // Removed as it is taken, so each pending connection is attached to one call only.
        TelConnectionService.TelConnection connection = pendingConnections.remove(user);
        if (connection != null) {
            connection.call = call;
            putConnectionServiceCall(call, connection);
        }
    }

    private void addTelecomIncomingCall(CTICall call) {
        try {
            TelecomManager tm = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return;
            Bundle callExtras = new Bundle();
            // The call id travels in the extras so TelConnectionService can match the connection
            // to the call; it is also kept as the initial native call.
            callExtras.putString(TelConnectionService.LINPHONE_CALL_ID, call.getCallId());
            Bundle extras = new Bundle();
            extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, callExtras);
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                    Uri.fromParts(PhoneAccount.SCHEME_SIP, String.valueOf(call.getRemoteExtension()), null));
            setInitialNativeCall(call.getCallId());
            tm.addNewIncomingCall(getPhoneAccountHandle(mContext), extras);
        } catch (Exception e) {
            Log.e(TAG, "addNewIncomingCall failed", e);
        }
    }

    private void placeTelecomCall(CTICall call, Address address) {
        try {
            TelecomManager tm = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) return;
            Bundle callExtras = new Bundle();
            callExtras.putString(TelConnectionService.LINPHONE_CALL_ID, call.getCallId());
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, getPhoneAccountHandle(mContext));
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras);
            setInitialNativeCall(call.getCallId());
            tm.placeCall(Uri.fromParts(PhoneAccount.SCHEME_SIP, address.getUsername(), null), extras);
        } catch (SecurityException e) {
            Log.e(TAG, "placeCall refused", e);
            IncomingCallActivity.startIncallScreen();
        }
    }

    private void updateTelecomConnection(CTICall call, Call.State state) {
        TelConnectionService.TelConnection connection = connectionCalls.get(call);
        if (connection == null) return;
        try {
            // Ringing, dialing, active and on hold follow the call's state. Ended states
            // disconnect and destroy the connection and remove it from the map first.
            if (isIncoming(state)) {
                connection.setRinging();
            } else if (isOutgoing(state)) {
                connection.setDialing();
            } else if (state == Call.State.Connected || state == Call.State.StreamsRunning) {
                connection.setActive();
            } else if (state == Call.State.Paused || state == Call.State.PausedByRemote) {
                connection.setOnHold();
            } else if (isEnded(state)) {
                connectionCalls.remove(call);
                // Error gives an ERROR cause; every other end gives REMOTE.
                connection.setDisconnected(new DisconnectCause(state == Call.State.Error ? DisconnectCause.ERROR : DisconnectCause.REMOTE));
                connection.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Names, pictures, status

    /** The colleague's name for this address, from the roster, or null. */
    public String getRosterName(String address) {
        String ext = LinphoneUtils.getUsernameFromAddress(address);
        // Uses the user part of the address as the extension; without one there is no lookup.
        if (ext == null || ext.isEmpty()) return null;
        try {
            Colleague colleague = ColleaguesDataSource.getInstance(mContext).getColleagueLocal(ext);
            if (colleague != null && colleague.getName() != null && !colleague.getName().isEmpty()) return colleague.getName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The URL of the caller's camera picture (a door phone's "Camera" header), or null. */
    public String getVideoAvatarUrl(Call call) {
        if (call == null) return null;
        // A missing or empty header gives null; PBX calls have no params and always give null.
        String url = getRemoteParam(call).getCustomHeader("Camera");
        return url == null || url.isEmpty() ? null : url;
    }

    public void updateStatusToast() {
        updateStatusToast(false);
    }

    /** Refreshes the connection status shown on the dialer and the call screen. */
    public void updateStatusToast(final boolean isResume) {
        // Posted, so it can be called from any thread; each view is updated only if it exists.
        UIThreadDispatcher.dispatch(() -> {
            try {
                if (DialerContainer.instance() != null) DialerContainer.instance().onRegistrationStateChanged(false);
                if (InCallFragment.isInstanciated() && LinphoneActivity.isInstanciated()) {
                    InCallFragment.instance().updateConnectionStatus(LinphoneActivity.instance().getStatusMessageView(), isResume);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /** True when the function keys' dialog subscriptions must be made again. */
    public static boolean isFKCleared() {
        LinphoneManager m = instance;
        // Also true without a manager, so callers subscribe again once one exists.
        return m == null || !m.fkSubscribed;
    }

    /** Subscribes to the dialog state of each function key's extension. */
    public void reSubscribedFK(boolean force) {
        Core lc = mLc;
        // Needs an engine and Ok registration. Without force, subscriptions made since the last
        // registration are kept.
        if (lc == null || mCurState != RegistrationState.Ok || (fkSubscribed && !force)) return;
        String domain = LinphonePreferences.instance().getCurrentHost();
        // Iterates a copy of the key list. Empty keys and DTMF and SD keys are skipped, because
        // they point at no extension.
        for (PbxHelper.FunctionKey key : new ArrayList<>(PbxHelper.getFunctionKey())) {
            if (key.value == null || key.value.isEmpty() || "DTMF".equals(key.keyType) || "SD".equals(key.keyType)) continue;
            // Each key's value becomes sip:value@currentHost, and adding the friend lets dialog
            // state reports for it arrive.
            Friend friend = lc.createFriendWithAddress("sip:" + key.value + "@" + domain);
            if (friend != null) lc.addFriend(friend);
        }
        fkSubscribed = true;
    }

    // ---------------------------------------------------------------------------------------
    // Echo calibration

    public interface EcCalibrationListener {
        void onEcCalibrationStatus(EcCalibratorStatus status, int delayMs);
    }

    public void addEchoTestListener(EcCalibrationListener listener) {
        if (!echoListeners.contains(listener)) echoListeners.add(listener);
    }

    public void removeEchoTestListener(EcCalibrationListener listener) {
        echoListeners.remove(listener);
    }

    /** Measures the echo delay; the result reaches the EcCalibrationListeners. */
    public void tryEcCalibration() {
        Core lc = mLc;
        // Runs only with an engine and with the record-audio permission granted; otherwise nothing
        // happens and no listener is told.
        if (lc != null && mContext.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            lc.startEchoCancellerCalibration();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Pushes for chat messages

    public static class GroupMessage {
        public String messageId;
        public String roomName;
        public String roomJid;
        public String messageText;
        public String extension;
        public String name;
        public int missed;
        public long time;
    }

    /** A chat message that arrived by push: shown as a notification unless the app is open. */
    public static void onMessageReceived(Context context, String messageId, String number, String name,
                                         String text, Integer missed, long time) {
        // While an app screen is visible, no notification is shown.
        if (appIsMaximize(context)) return;
        String title = name != null && !name.isEmpty() ? name : number;
        // With a number, the chat opens on that extension; without one, the main screen opens.
        Intent chat = number != null ? new Intent(context, com.belribex.cti.ChatActivity.class)
                .putExtra(com.belribex.cti.ChatActivity.EXTRA_EXTENSION, number) : new Intent(context, LinphoneActivity.class);
        // The id comes from the number's hash, so messages from one sender replace one
        // notification; without a number, id 0 is used.
        showMessageNotification(context, number != null ? number.hashCode() : 0, title, text, time, chat);
    }

    public static void onGroupMessageReceived(Context context, GroupMessage message) {
        if (appIsMaximize(context) || message == null) return;
        String sender = message.name != null && !message.name.isEmpty() ? message.name : message.extension;
        String title = message.roomName != null && !message.roomName.isEmpty() ? message.roomName : sender;
        // With a room name, the title is the room and the text is prefixed with the sender, for
        // example title R and text "S: hi"; without a room the sender is the title and gets no
        // prefix.
        String text = sender != null && !sender.equals(title) ? sender + ": " + message.messageText : message.messageText;
        showMessageNotification(context, message.roomJid != null ? message.roomJid.hashCode() : 0, title, text, message.time,
                new Intent(context, LinphoneActivity.class));
    }

    private static void showMessageNotification(Context context, int id, String title, String text, long time, Intent open) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Channels are made before posting, because on newer Android versions a notification needs
        // its channel to exist.
        LinphoneService.createNotificationChannels(context);
        // The id doubles as request code, keeping each conversation's intent apart, and
        // FLAG_UPDATE_CURRENT refreshes its extras. The false makes the PendingIntent immutable.
        PendingIntent intent = PendingIntentCompat.getActivity(context, id,
                open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT, false);
        // The id is offset from the base message id, so conversations don't overwrite each other.
        nm.notify(LinphoneService.MESSAGE_NOTIFICATION_ID + id, new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id))
                .setSmallIcon(R.drawable.notification_singed)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(time)
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .build());
    }

    // ---------------------------------------------------------------------------------------
    // Call parameters and addresses as the screens read them; a call without engine data
    // (a PBX-reported call) gives empty values instead of null.

    public static class CallParamContainer {
        /**
         * Null for PBX-reported calls and missing params; every getter checks it.
         */
        protected final org.linphone.core.CallParams params;

        CallParamContainer(org.linphone.core.CallParams params) {
            this.params = params;
        }

        public MediaDirection getVideoDirection() {
            // Inactive when there are no params, video is off, or the engine reports no direction.
            if (params == null || !params.videoEnabled()) return MediaDirection.Inactive;
            MediaDirection d = params.getVideoDirection();
            return d != null ? d : MediaDirection.Inactive;
        }

        public static class CallParams extends CallParamContainer {
            public CallParams(org.linphone.core.CallParams params) {
                super(params);
            }

            public boolean videoEnabled() {
                return params != null && params.videoEnabled();
            }

            public boolean lowBandwidthEnabled() {
                return params != null && params.lowBandwidthEnabled();
            }

            public String getCustomHeader(String name) {
                return params != null ? params.getCustomHeader(name) : null;
            }

            /** The audio codec in use, or null. */
            public String getMimeType() {
                PayloadType pt = params != null ? params.getUsedAudioPayloadType() : null;
                return pt != null ? pt.getMimeType() : null;
            }

            public VideoDefinition getSentVideoDefinition() {
                org.linphone.core.VideoDefinition d = params != null ? params.getSentVideoDefinition() : null;
                // Without params or a sent definition the size is 0 by 0, not null.
                return new VideoDefinition(d != null ? d.getWidth() : 0, d != null ? d.getHeight() : 0);
            }
        }

        public static class VideoDefinition {
            private final int width;
            private final int height;

            public VideoDefinition(int width, int height) {
                this.width = width;
                this.height = height;
            }

            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }
        }

        /** A call's remote party: an engine address, or the number the PBX reported. */
        public static class Address {
            private final org.linphone.core.Address address;
            private final String number;
            private String displayName;

            public Address(org.linphone.core.Address address) {
                this.address = address;
                // The number and name are copied from the engine address when the object is built,
                // so setDisplayName does not change the engine address.
                this.number = address.getUsername();
                this.displayName = address.getDisplayName();
            }

            public Address(String number, String displayName) {
                this.address = null;
                this.number = number;
                this.displayName = displayName;
            }

            public String asStringUriOnly() {
                if (address != null) return address.asStringUriOnly();
                String host = LinphonePreferences.instance().getCurrentHost();
                // A reported number becomes a SIP URI on the current host, for example
                // sip:201@host; without a host it is just sip:201.
                return "sip:" + number + (host != null ? "@" + host : "");
            }

            public String getDisplayName() {
                return displayName;
            }

            public void setDisplayName(String displayName) {
                this.displayName = displayName;
            }
        }
    }
}
