/*
 * Runs as a background Android service that joins the XMPP connection, network changes, PBX
 * reachability and presence into one reconnect loop. On start it binds to XMPPService and queues
 * connection-listener changes until the binding completes, then registers its own connection and
 * presence listeners and initialises the colleague, message and group-chat data sources. Every
 * presence change is moved onto this service's handler thread, which decides whether to disconnect
 * and arm a timer: an XMPP reconnect after 2 seconds, or a PBX re-authorization after 5 seconds.
 * It then passes the resulting presence to registered listeners. Call and device events from the
 * connection's event manager go out to registered listeners, and call-control commands are posted
 * onto the XMPP connection thread. The shared flags xmppConnected, forceDisableConnection and
 * networkReachable and the counters numCurPort and attemptsConnectionCount steer when xmppConnect
 * will try again.
 */
package com.belribex.cti.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belribex.UserDetails;
import com.belribex.cti.App;
import com.belribex.cti.ChatActivity;
import com.belribex.cti.ChatConnector;
import com.belribex.cti.MessagingFragment;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.DbHelper;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessageListener;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.data.chat.IChat;
import com.belribex.cti.data.source.groupchat.GroupChatsRemoteDataSource;
import com.belribex.cti.service.callevent.CallEventListener;
import com.belribex.cti.service.callevent.CallInfo;
import com.belribex.cti.service.deviceevent.DeviceEventListener;
import com.belribex.cti.service.deviceevent.DeviceInfo;
import com.belribex.cti.service.presence.AuthenticationErrorPresence;
import com.belribex.cti.service.presence.CombinedErrorPresence;
import com.belribex.cti.service.presence.ErrorPresence;
import com.belribex.cti.service.presence.NetworkErrorPresence;
import com.belribex.cti.service.presence.PartialPresence;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.presence.PresenceListener;
import com.belribex.cti.service.presence.ProgressPresence;
import com.belribex.cti.service.presence.XMPPErrorPresence;
import com.belribex.cti.service.xmpp.Connection;
import com.belribex.cti.service.xmpp.SimpleConnectionListener;
import com.belribex.cti.service.xmpp.XMPPConnectionObservable;
import com.belribex.cti.service.xmpp.XMPPService;
import com.belribex.cti.service.xmpp.event.EventManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.UIThreadDispatcher;

/**
 * As a MediaPlayer prepared-listener it decides between sound and vibration, as a MessageListener
 * it clears chat notifications when messages are read, and as an XMPPConnectionObservable it lets
 * callers subscribe to connection events before the XMPP service is bound.
 */
public class ObserverService extends Service
        implements MediaPlayer.OnPreparedListener, MessageListener, XMPPConnectionObservable {
    /**
     * Tag passed with the chat id to NotificationManager.cancel in onMessageRead, so only chat
     * notifications with that tag are removed.
     */
    protected static final String NOTIFICATION_CHAT_TAG = "chat";
    public static final String TAG = "ObserverService";

    /**
     * Returned from onBind; bound clients call getService on it to reach this same instance.
     */
    private final IBinder binder = new ObserverBinder();
    protected BroadcastReceiver networkListener;
    protected ConnectivityManager networkManager;
    /**
     * PBX re-authorization timer, rescheduled by onPresenceChanged on each non-XMPP error and
     * cancelled by onDestroy and setForceDisableConnection.
     */
    protected Timer reconnectionTimer;

    protected XMPPConnectionListener xmppConnectionListener = new XMPPConnectionListener();
    protected XMPPPresenceListener xmppPresenceListener = new XMPPPresenceListener();

    /**
     * Static handle set in onCreate, onStartCommand and onServicesReady and cleared in onDestroy;
     * the static getColleaguesDataSource reads it to reuse the cached data source.
     */
    public static ObserverService instance;

    /**
     * Bound to the looper of the thread that constructs the service; onPresenceChanged re-posts
     * itself here, so presence handling and listener notification always run on that thread.
     */
    protected Handler handler = new Handler();

    /**
     * Last XMPP error seen, kept so that a later PBX-side error without its own type can be
     * reported as a CombinedErrorPresence built from it.
     */
    private XMPPErrorPresence xmppPreviousError;

    /**
     * Local binder: clients in the same process cast the IBinder from onBind to this and call
     * getService.
     */
    public class ObserverBinder extends Binder {
        public ObserverService getService() {
            return ObserverService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set as early as possible so the static accessors work even before onStartCommand runs.
        ObserverService.instance = this;
    }

    /**
     * Called from XMPPConnectionListener.onXmppAuthenticated with true, so it marks the
     * authenticated state rather than a raw socket connection, then refreshes UI, sends the
     * location and notifies XMPPService listeners.
     */
    public void connectionEvent(boolean isXmppEvent) {
        Log.d("CONNECT", "ObserverService->connectionEvent()");
        // Re-registers LinphoneManager for call and device events; addCallEventListener drops any
        // listener of the same class first and addDeviceEventListener ignores an equal one, so
        // repeated connections do not duplicate it.
        if (LinphoneManager.isInstanciated()) {
            addCallEventListener(LinphoneManager.getInstance());
            addDeviceEventListener(LinphoneManager.getInstance());
        }
        if (ChatActivity.getInstance() != null) {
            // The posted runnable checks the activity again and reads xmppConnected when it runs,
            // so an activity closed or a disconnection recorded in between skips the sync.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (ChatActivity.getInstance() != null) {
                        if (xmppConnected) {
                            ChatActivity.getInstance().sync(true);
                        }
                    }
                }
            });
        }
        if (MessagingFragment.instance != null) {
            // The message list refresh waits 3 seconds after the connection before running, and is
            // skipped if the fragment is gone by then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MessagingFragment.instance != null) {
                        MessagingFragment.instance.updateList();
                    }
                }
            }, 3000);
        }

        // Set after the UI runnables are posted, so by the time they run on the handler the flag
        // normally already reads true.
        xmppConnected = true;

        try {
            LinphoneManager.getInstance().updateStatusToast();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Retries sending the location once per second, at most 30 times (about 30 seconds),
        // stopping early when it succeeds, when the activity is not instantiated, when
        // xmppConnected turns false, or on any exception.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 30; i++) {
                    if (!xmppConnected) {
                        break;
                    }
                    try {
                        if (LinphoneActivity.isInstanciated() && !LinphoneActivity.instance().sendUpdatedLocation()) {
                            Thread.sleep(1000);
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }).start();
        // A successful authentication resets the attempt counter, so the 5-attempt cap in
        // xmppConnect starts again from zero for the next outage.
        clearAttemptsConnection();
        xmppService.fireOnConnected(isXmppEvent);
    }

    /**
     * Shared by setForceDisableConnection, onPresenceChanged and onPBXReachable: clears
     * xmppConnected first so later xmppConnect calls do not take the already-connected shortcut,
     * then updates the status toast and posts the offline state to the chat screens.
     */
    public void disconnectionEvent() {
        Log.d("CONNECT", "ObserverService->disconnectionEvent()");
        xmppConnected = false;
        try {
            if (LinphoneManager.isInstanciated()) {
                LinphoneManager.getInstance().updateStatusToast();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ChatActivity.getInstance() != null) {
                    ChatActivity.getInstance().sync(false);
                }
                if (MessagingFragment.instance != null) {
                    MessagingFragment.instance.onPresenceOffline();
                }
            }
        });
    }

    /**
     * Counts xmppConnect attempts since the last reset; once it reaches 5 xmppConnect refuses to
     * connect until clearAttemptsConnection, an unreachable network or the "visible" preference
     * resets it.
     */
    private int attemptsConnectionCount = 0;

    public void clearAttemptsConnection() {
        attemptsConnectionCount = 0;
    }

    /**
     * Can run for every start request: each call binds to XMPPService again, replaces the
     * connectivity receiver, refreshes the system services and re-registers LinphoneManager.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        org.linphone.oldmediastream.Log.e(TAG, "onStartCommand");
        bindService(new Intent(this, XMPPService.class), xmppServiceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter networkIF = new IntentFilter();
        networkIF.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        // Unregistering the previous receiver first keeps exactly one NetworkListener registered
        // however many start commands arrive.
        if (networkListener != null) {
            unregisterReceiver(networkListener);
        }
        // A fresh listener gets a new timeStart, so the sticky CONNECTIVITY_ACTION broadcast
        // delivered right on registration falls inside its 5-second ignore window.
        networkListener = new NetworkListener();
        registerReceiver(networkListener, networkIF);
        networkManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = networkManager.getActiveNetworkInfo();
        // Only ever raises networkReachable here; if no active network is connected the previous
        // value is kept.
        if (networkInfo != null) {
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                networkReachable = true;
            }
        }
        // The player is created once and reused; onPrepared decides whether it actually plays.
        if (notificationPlayer == null) {
            notificationPlayer = new MediaPlayer();
            notificationPlayer.setOnPreparedListener(this);
        }
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        instance = this;
        if (LinphoneManager.isInstanciated()) {
            addCallEventListener(LinphoneManager.getInstance());
            addDeviceEventListener(LinphoneManager.getInstance());
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    private UserDetails usDet;

    /**
     * Listeners are removed from XMPPService and from the connection's event manager before
     * disconnecting, so no callbacks reach a service that is being torn down.
     */
    @Override
    public void onDestroy() {
        instance = null;
        Log.d(TAG, "onDestroy");
        if (networkListener != null) {
            unregisterReceiver(networkListener);
            networkListener = null;
        }
        if (xmppServiceBound) {
            xmppService.removeSimpleConnectionListener(xmppConnectionListener);
            xmppService.removePresenceListener(xmppPresenceListener);
            Connection connection = xmppService.getConnection();
            if (connection != null) {
                connection.getEventManager().removeXmppCallEventListener(xmppCallEventListener);
                connection.getEventManager().removeXmppDeviceEventListener(xmppDeviceEventListener);
            }
            // Disconnect is queued on the XMPP connection thread with the current time as
            // startedAt, and xmppService is cleared right after; the async variant keeps its own
            // reference to the service.
            xmppDisconnectAsync(System.currentTimeMillis());
            xmppService = null;
            unbindService(xmppServiceConnection);
        }
        if (reconnectionTimer != null) {
            reconnectionTimer.cancel();
        }
        if (xmppReconnectionTimer != null) {
            xmppReconnectionTimer.cancel();
        }

        if (notificationPlayer != null) {
            notificationPlayer.release();
            notificationPlayer = null;
        }

        // Clears presence, detaches from MessagesDataSource and closes the DbHelper before the
        // base class finishes destruction.
        deinitService();
        super.onDestroy();
    }

    ;

    /********************************
     * startup and initialization
     ******************************/

    private static boolean ready;

    /**
     * True from the first initService call until deinitService, even when initService returned
     * false because the XMPP binding was not finished yet.
     */
    public static boolean isReady() {
        return ready;
    }

    // local data sources
    private ChatActivity chatDSInstance;
    /**
     * Lazily filled by getColleaguesDataSource and shared with the static variant through
     * instance.
     */
    private ColleaguesDataSource colleaguesDSInstance;

    // services implementation
    private MediaPlayer notificationPlayer;
    private Vibrator mVibrator;
    private NotificationManager notificationManager;

    /**
     * Set true by onPBXReachable once the force-disable check passes, and back to false by
     * onPresenceChanged on any non-XMPP error presence.
     */
    protected boolean pbxReachable = false;

    public boolean isPbxReachable() {
        return pbxReachable;
    }

    /**
     * True when the network is known to be connected; xmppConnect and onReconnectTimeout do
     * nothing while it is false, and authorize throws.
     */
    protected boolean networkReachable = false;

    public boolean isNetworkReachable() {
        return networkReachable;
    }

    /**
     * Two-phase start: if XMPPService is not bound yet it starts binding and returns false;
     * onServiceConnected then calls onXMPPServiceBound, which calls onServicesReady and this
     * method again, and on that call the data sources are initialised and true is returned.
     */
    public boolean initService() {
        ready = true;
        if (xmppService == null) {
            bindService(new Intent(this, XMPPService.class), xmppServiceConnection, Context.BIND_AUTO_CREATE);
            org.linphone.oldmediastream.Log.i("ObserverService::initService xmppService == null try bind");
            return false;
        }

        getColleaguesDataSource().init(this);
        // chat
        MessagesDataSource.getInstance().init(this);
        MessagesDataSource.getInstance().addListener(this, 3);
        // group chats
        GroupChatsRemoteDataSource.INSTANCE.init(this);

        if (getChatActivity() != null) {
            getChatActivity().init(this);
        }
        return true;
    }

    /**
     * Reverses initService: marks not ready, drops the cached presence, detaches this listener
     * from MessagesDataSource, then destroys it and the database helper.
     */
    public void deinitService() {
        ready = false;
        clearPresence();
        MessagesDataSource.getInstance().removeListener(this);
        MessagesDataSource.getInstance().destroy(this);
        DbHelper.destroy();
    }

    /********************************
     * XMPP service and protocol
     ******************************/
    private boolean xmppServiceBound = false;

    private XMPPService xmppService;

    /**
     * On binding, stores the service and marks it bound, registers this service's own listeners
     * through onXMPPServiceBound, and then replays the queued listener changes. Removals are
     * applied before additions, so a listener sitting in both pending sets ends up added.
     */
    private ServiceConnection xmppServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            XMPPService.XMPPServiceBinder binder = (XMPPService.XMPPServiceBinder) service;
            xmppService = binder.getService();
            xmppServiceBound = true;
            onXMPPServiceBound();
            for (SimpleConnectionListener listener : pendingUnsubscribeXmppConnectionListeners) {
                xmppService.removeSimpleConnectionListener(listener);
            }
            pendingUnsubscribeXmppConnectionListeners.clear();
            for (SimpleConnectionListener listener : pendingSubscribeXmppConnectionListeners) {
                xmppService.addSimpleConnectionListener(listener);
            }
            pendingSubscribeXmppConnectionListeners.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only clears the flag; the xmppService reference stays set, so methods that test
            // xmppService != null still call it.
            xmppServiceBound = false;
        }
    };

    /**
     * Runs once XMPPService is bound; refreshes the static instance and completes initService's
     * second phase.
     */
    protected void onServicesReady() {
        instance = this;
        initService();
    }

    /**
     * Registers the connection and presence listeners before initService runs, so events raised
     * during data-source initialisation already reach this service.
     */
    protected void onXMPPServiceBound() {
        xmppService.addSimpleConnectionListener(xmppConnectionListener);
        xmppService.addPresenceListener(xmppPresenceListener);
        Log.i(TAG, "onXMPPServiceBound");
        onServicesReady();
    }

    /**
     * Attaches the call and device relays to the event manager when the connection opens, detaches
     * them on disconnection, and treats authentication as the point of connection.
     */
    protected class XMPPConnectionListener implements SimpleConnectionListener {

        @Override
        public void onConnected() {
            Connection connection = xmppService.getConnection();
            if (connection != null) {
                connection.getEventManager().addXmppCallEventListener(xmppCallEventListener);
                connection.getEventManager().addXmppDeviceEventListener(xmppDeviceEventListener);
            }
        }

        @Override
        public void onDisconnected(String reason) {
            // Moves to the next XMPP port only when the Linphone core is alive, LinphoneManager
            // reports the network connected, a reason was given and connections are not
            // force-disabled. For example, with two ports and numCurPort 1 it becomes 2, and
            // xmppConnect then wraps it back to 0.
            if (LinphoneManager.isInstanciated() && LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null && Boolean.TRUE.equals(LinphoneManager.getInstance().isNetworkConnected()) && reason != null
                    && !getForceDisableConnection()) {
                numCurPort++;
            }
            // The connection is looked up again here because xmppService can be null once
            // onDestroy has run.
            if (xmppService != null) {
                Connection connection = xmppService.getConnection();
                if (connection != null) {
                    connection.getEventManager().removeXmppCallEventListener(xmppCallEventListener);
                    connection.getEventManager().removeXmppDeviceEventListener(xmppDeviceEventListener);
                }
            }

            org.linphone.oldmediastream.Log.d("onDisconnected: " + reason);
            // Reported as an XMPPErrorPresence, which onPresenceChanged handles by disconnecting
            // and arming a 2-second XMPP reconnect timer.
            onPresenceChanged(new XMPPErrorPresence(reason));
        }

        @Override
        public void onXmppConnected() {
        }

        /**
         * Connection state is announced only after authentication, so xmppConnected means the
         * session is authenticated and not just connected.
         */
        @Override
        public void onXmppAuthenticated() {
            connectionEvent(true);
        }

        @Override
        public void onConnecting() {
        }
    }

    ;

    /**
     * Forwards XMPPService presence changes into the same handling path used for PBX and network
     * errors.
     */
    protected class XMPPPresenceListener implements PresenceListener {

        @Override
        public void onPresenceChanged(Presence newStatus) {
            ObserverService.this.onPresenceChanged(newStatus);
        }
    }

    /**
     * Watches connectivity broadcasts: a reachable network restarts the PBX, and any other state
     * stops the PBX, removes SIP accounts and turns connections off.
     */
    protected class NetworkListener extends BroadcastReceiver {
        /**
         * Set when the receiver is created; onReceive compares against it to ignore broadcasts
         * during the first 5 seconds.
         */
        private long timeStart = System.currentTimeMillis();

        @Override
        public void onReceive(final Context context, Intent intent) {
            Log.d("LP_CONNECT", "NetworkListener->onReceive()");
            if (!LinphoneManager.isInstanciated()) {
                return;
            }
            // In offline mode connectivity changes are ignored entirely.
            if (LinphonePreferences.instance().isOfflineMode()) {
                return;
            }
            // events in the first 5 seconds after registration are ignored
            if (System.currentTimeMillis() - timeStart < 5000L) {
                return;
            }
            // When connections are force-disabled, any connectivity change only keeps the PBX
            // stopped.
            if (LinphoneManager.getInstance().isForceDisableConnection()) {
                LinphoneManager.getInstance().stopPBX();
                return;
            }
            // Changes during active calls are ignored so an ongoing call is not torn down.
            if (LinphoneManager.getCallsNbLpC() > 0) {
                return;
            }
            try {
                NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Broadcasts for TYPE_MOBILE_SUPL networks are skipped, so they never change the
                // stored state.
                if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE_SUPL) {
                    return;
                }
                // Reacts only when the state differs from the last one handled: CONNECTED followed
                // by CONNECTED is ignored, while CONNECTED followed by DISCONNECTED is processed.
                // The stored state lives on the service, so it survives receiver replacement.
                if (connectedSatet != null) {
                    if (connectedSatet == netInfo.getState())
                        return;
                }
                connectedSatet = netInfo.getState();
                // Reachable needs both no EXTRA_NO_CONNECTIVITY flag and a CONNECTED state; any
                // other state, such as CONNECTING or SUSPENDED, takes the network-lost path below.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                noConnectivity = noConnectivity | (netInfo.getState() == NetworkInfo.State.DISCONNECTED);

                boolean reachable = !noConnectivity && netInfo.getState() == NetworkInfo.State.CONNECTED;
                Log.d("LP_CONNECT", "NetworkListener->onReceive(reachable): " + reachable);

                try {
                    clearAttemptsConnection();
                    // The counter is reset before either branch, so a restored network starts with
                    // a fresh attempt count.
                    if (reachable) {
                        LinphoneManager.getInstance().startPBXIfOverAttempts();
                        return;
                    }
                    LinphoneManager.getInstance().stopPBX();

                    // network lost: drop all SIP accounts and the XMPP connection
                    try {
                        LinphonePreferences lpPref = LinphonePreferences.instance();
                        int accCount = lpPref.getAccountCount();
                        Log.i("LP_CONNECT", "clear accounts disconnect net");
                        // Deletes from the highest index down so removing one account does not
                        // shift the indices of those still to be deleted.
                        for (int i = accCount - 1; i >= 0; i--) {
                            lpPref.deleteAccount(i);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Force-disable is set before onNetworkUnreachable, so the
                    // NetworkErrorPresence it raises only updates the status toast, because
                    // onPresenceChanged returns early while connections are force-disabled.
                    setForceDisableConnection(true);
                    onNetworkUnreachable();
                    // Disconnects on the calling thread rather than through the XMPP connection
                    // thread.
                    xmppDisconnect(-2);
                    try {
                        if (LinphoneManager.isInstanciated()) {
                            LinphoneManager.getInstance().onCallEventClear();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } catch (Exception e) {
                org.linphone.oldmediastream.Log.d("Warning Exception");
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the current user details to onPBXReachable.
     */
    public class ProcessAuthorizationTask extends AsyncTask<String, Void, UserDetails> {

        /**
         * Holds the details returned by the background step; authorize compares it with usDet to
         * avoid starting a second task for the same details while one is running.
         */
        public UserDetails ud;

        /**
         * The string parameters are not read; the result is simply the stored user details.
         */
        @Override
        protected UserDetails doInBackground(String... params) {
            return ud = usDet;
        }

        @Override
        protected void onPostExecute(UserDetails response) {
            Log.d("CONNECT", "ProcessAuthorizationTask->onPostExecute() try");
            if (response != null) {
                Log.d("CONNECT", "ProcessAuthorizationTask->onPostExecute()");
                ObserverService.this.onPBXReachable(response);
            }
        }

        @Override
        protected void onCancelled() {
            ObserverService.this.onPBXUnreachable(new InterruptedException());
        }
    }

    /**
     * Subscribes directly once XMPPService is bound, otherwise queues the listener until
     * onServiceConnected replays it.
     */
    @Override
    public void addSimpleConnectionListener(SimpleConnectionListener xmppConnectionListener) {
        if (xmppService != null) {
            xmppService.addSimpleConnectionListener(xmppConnectionListener);
        } else {
            addPendingXmppConnectionListener(xmppConnectionListener);
        }
    }

    @Override
    public void removeSimpleConnectionListener(SimpleConnectionListener xmppConnectionListener) {
        if (xmppService != null) {
            xmppService.removeSimpleConnectionListener(xmppConnectionListener);
        } else {
            removePendingXmppConnectionListener(xmppConnectionListener);
        }
    }

    /**
     * Hash sets, so repeated requests for the same listener before binding collapse into one
     * entry.
     */
    private Set<SimpleConnectionListener> pendingSubscribeXmppConnectionListeners = new HashSet<SimpleConnectionListener>();
    private Set<SimpleConnectionListener> pendingUnsubscribeXmppConnectionListeners = new HashSet<SimpleConnectionListener>();

    public void addPendingXmppConnectionListener(SimpleConnectionListener xmppConnectionListener) {
        pendingSubscribeXmppConnectionListeners.add(xmppConnectionListener);
    }

    public void removePendingXmppConnectionListener(SimpleConnectionListener xmppConnectionListener) {
        pendingUnsubscribeXmppConnectionListeners.add(xmppConnectionListener);
    }

    public boolean isXMPPServiceBounded() {
        return xmppServiceBound;
    }

    public XMPPService getXMPPService() {
        return xmppService;
    }

    @Override
    public boolean isXmppConnected() {
        return xmppConnected;
    }

    /**
     * True from authentication until disconnectionEvent, setForceDisableConnection or an error
     * presence clears it; xmppConnect and authorize return early while it is set.
     */
    private boolean xmppConnected = false;

    /**
     * When true, getForceDisableConnection stops presence handling, PBX reachability and port
     * advancing until it is set back to false.
     */
    private boolean forceDisableConnection = false;

    /**
     * Runs the update on the XMPP connection thread's handler; any exception on the way there,
     * such as a NullPointerException while the service is not bound, is only logged.
     */
    public void setPresence(final Presence presence) {
        try {
            xmppService.getConnectionThread().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    xmppService.getConnection().getPresenceManager().setPresence(presence);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Presence last produced by onPresenceChanged; getPresence prefers it over the connection's
     * own presence until clearPresence sets it to null.
     */
    private Presence currentPresence;

    /**
     * Returns the cached presence if set, otherwise asks the live connection, and returns null
     * when neither exists or the lookup throws.
     */
    public Presence getPresence() {
        if (currentPresence != null) {
            return currentPresence;
        }
        try {
            if (xmppService != null && xmppService.getConnection() != null) {
                return xmppService.getConnection().getPresenceManager().getPresence();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Sends through xmpp hangup_call_iq event.
     *
     * @param channel PBX channel
     */
    public void sendHangupCallEvent(final String channel) {
        // Like the other asynchronous senders, this returns silently while unbound, then looks the
        // connection up again on the XMPP thread and skips the send if it is null there, so the
        // connection in use at run time is the one used.
        if (xmppService == null) {
            return;
        }

        xmppService.executeInXmppConnectionThread(new Runnable() {
            @Override
            public void run() {
                Connection connection = xmppService.getConnection();
                if (connection != null) {
                    connection.getEventManager().sendHangupCallIQEvent(channel);
                }
            }
        });
    }

    /**
     * Sends through xmpp answer_call_iq event.
     *
     * @param channel PBX channel
     */
    public void sendAnswerCallEvent(final String channel, final String deviceId) {
        if (xmppService == null) {
            return;
        }
        // The device id is logged before the answer request is queued.
        org.linphone.oldmediastream.Log.d("sendAnswerCallEvent deviceId: " + deviceId);
        xmppService.executeInXmppConnectionThread(new Runnable() {
            @Override
            public void run() {
                Connection connection = xmppService.getConnection();
                if (connection != null) {
                    connection.getEventManager().sendAnswerCallIQEvent(channel, deviceId);
                }
            }
        });
    }

    /**
     * Sends through xmpp hold_call_iq event.
     *
     * @param channel PBX channel
     */
    public void sendHoldCallEvent(final String channel) {
        if (xmppService == null) {
            return;
        }

        xmppService.executeInXmppConnectionThread(new Runnable() {
            @Override
            public void run() {
                Connection connection = xmppService.getConnection();
                if (connection != null) {
                    connection.getEventManager().sendHoldCallIQEvent(channel);
                }
            }
        });
    }

    /**
     * Sends through xmpp unhold_call_iq event.
     *
     * @param channel PBX channel
     */
    public void sendUnholdCallEvent(final String channel) {
        if (xmppService == null) {
            return;
        }

        xmppService.executeInXmppConnectionThread(new Runnable() {
            @Override
            public void run() {
                Connection connection = xmppService.getConnection();
                if (connection != null) {
                    connection.getEventManager().sendUnholdCallIQEvent(channel);
                }
            }
        });
    }

    /**
     * Sends through xmpp dtmf call event.
     *
     * @param signal  DTMF signal
     * @param channel PBX channel
     */
    public void sendDtmfCallEvent(final char signal, final String channel) {
        if (xmppService == null) {
            return;
        }
        // Note the argument order: the event manager takes the channel first and the DTMF signal
        // second.
        xmppService.executeInXmppConnectionThread(new Runnable() {
            @Override
            public void run() {
                Connection connection = xmppService.getConnection();
                if (connection != null) {
                    connection.getEventManager().sendDtmfCallEvent(channel, signal);
                }
            }
        });
    }

    /**
     * Sends through xmpp call continuation to any device.
     *
     * @param channel   PBX channel
     * @param extension extension
     */
    public void sendContinuityCallToAnyEvent(final String channel, final String extension) {
        if (xmppService == null) {
            return;
        }

        // Asks the server to continue the call on any device of the given extension, queued on the
        // XMPP connection thread.
        xmppService.executeInXmppConnectionThread(new Runnable() {
            @Override
            public void run() {
                Connection connection = xmppService.getConnection();
                if (connection != null) connection.getEventManager().
                        sendContinuityCallToAnyIQEvent(channel, extension);
            }
        });
    }

    /**
     * Sends through xmpp call continuation to device.
     *
     * @param deviceId call to deviceId
     */
    public void sendContinuityCallWithDeviceIdEvent(final String deviceId) {
        if (xmppService == null) {
            return;
        }

        xmppService.executeInXmppConnectionThread(new Runnable() {
            @Override
            public void run() {
                Connection connection = xmppService.getConnection();
                if (connection != null)
                    connection.getEventManager().sendContinuityCallIQWithDeviceId(deviceId);
            }
        });
    }

    /**
     * Sends through xmpp start recording call event.
     *
     * @param channel PBX channel
     */
    public void sendStartRecordingCallEvent(final String channel) {
        if (xmppService == null) {
            return;
        }

        xmppService.executeInXmppConnectionThread(new Runnable() {
            @Override
            public void run() {
                Connection connection = xmppService.getConnection();
                if (connection != null) {
                    connection.getEventManager().sendStartRecordingCallIQEvent(channel);
                }
            }
        });
    }

    /**
     * Sends through xmpp stop recording call event.
     *
     * @param channel PBX channel
     */
    public void sendStopRecordingCallEvent(final String channel) {
        if (xmppService == null) {
            return;
        }

        xmppService.executeInXmppConnectionThread(new Runnable() {
            @Override
            public void run() {
                Connection connection = xmppService.getConnection();
                if (connection != null) {
                    connection.getEventManager().sendStopRecordingCallIQEvent(channel);
                }
            }
        });
    }

    /**
     * Sends through xmpp generation call via any device event.
     */
    public void sendGenerateCallViaAnyEvent(final String number) {
        if (xmppService == null) {
            return;
        }

        xmppService.executeInXmppConnectionThread(new Runnable() {
            @Override
            public void run() {
                Connection connection = xmppService.getConnection();
                if (connection != null) {
                    connection.getEventManager().sendGenerateCallViaAnyIQEvent(number);
                }
            }
        });
    }

    /**
     * Sends through xmpp generation call via device event.
     */
    public void sendGenerateCallViaDeviceEvent(final String deviceId, final String number) {
        if (xmppService == null) {
            return;
        }

        xmppService.executeInXmppConnectionThread(new Runnable() {
            @Override
            public void run() {
                Connection connection = xmppService.getConnection();
                if (connection != null) {
                    connection.getEventManager().sendGenerateCallViaDeviceIQEvent(deviceId, number);
                }
            }
        });
    }

    /**
     * Sends through xmpp kite close chat message event.
     */
    public void sendCloseKiteChatEventSync(String toJid, String currentExtension) {
        // Unlike the call-control senders, the three Kite methods run on the caller's thread and
        // block it for the duration of the send.
        if (xmppService == null) {
            return;
        }
        Connection connection = xmppService.getConnection();
        if (connection != null) {
            connection.getEventManager().sendCloseKiteChatMessageEvent(toJid, currentExtension);
        }
    }

    /**
     * Sends through xmpp kite transfer chat message event.
     */
    public void sendTransferKiteChatEventSync(String kiteJid, String toExtension) {
        if (xmppService == null) {
            return;
        }
        Connection connection = xmppService.getConnection();
        if (connection != null) {
            connection.getEventManager().sendTransferKiteChatEvent(kiteJid, toExtension);
        }
    }

    /**
     * Sends through xmpp kite incoming message delivery.
     */
    public void sendKiteIncomingMessageDelivered(IChat chatId, String messageId) {
        if (xmppService == null) {
            return;
        }
        Connection connection = xmppService.getConnection();
        if (connection != null) {
            connection.getEventManager().sendKiteIncomingMessageDelivered(chatId, messageId);
        }
    }

    /**
     * Deduplicated by equals in addPresenceListener; every listener gets the resulting
     * currentPresence at the end of onPresenceChanged.
     */
    protected List<PresenceListener> presenceListeners = new LinkedList<PresenceListener>();

    public void addPresenceListener(PresenceListener presenceListener) {
        if (!presenceListeners.contains(presenceListener)) {
            presenceListeners.add(presenceListener);
        }
    }

    public void removePresenceListener(PresenceListener presenceListener) {
        presenceListeners.remove(presenceListener);
    }

    protected List<CallEventListener> callEventListeners = new ArrayList<CallEventListener>();

    /**
     * Relays call events to every registered CallEventListener, skipping null entries; the
     * empty-state event becomes onCallEventClear.
     */
    private EventManager.XMPPCallEventListener xmppCallEventListener = new EventManager.XMPPCallEventListener() {
        @Override
        public void onXMPPCallEventReceived(List<CallInfo> callsInfo) {
            for (CallEventListener listener : callEventListeners) {
                if (listener != null) {
                    listener.onCallEventReceived(callsInfo);
                }
            }
        }

        @Override
        public void onXMPPCallEmptyStateEventReceived() {
            for (CallEventListener listener : callEventListeners) {
                if (listener != null) {
                    listener.onCallEventClear();
                }
            }
        }
    };

    /**
     * Keeps at most one listener per concrete class: registering a new object replaces any earlier
     * listener of the same class, and an equal listener already present leaves the list unchanged.
     */
    public void addCallEventListener(CallEventListener callEventListener) {
        if (!callEventListeners.contains(callEventListener)) {
            List<CallEventListener> toRemove = new ArrayList<CallEventListener>();
            for (CallEventListener listener : callEventListeners) {
                if (listener.getClass() == callEventListener.getClass()) {
                    toRemove.add(listener);
                    org.linphone.oldmediastream.Log.i("removed listener: " + listener);
                }
            }
            callEventListeners.removeAll(toRemove);
            callEventListeners.add(callEventListener);
        }
    }

    protected List<DeviceEventListener> deviceEventListeners = new ArrayList<DeviceEventListener>();

    /**
     * Relays device events; the empty-state event is delivered as onDeviceEventReceived(null), so
     * listeners must accept a null list.
     */
    private EventManager.XMPPDeviceEventListener xmppDeviceEventListener = new EventManager.XMPPDeviceEventListener() {
        @Override
        public void onXMPPDeviceEventReceived(List<DeviceInfo> devicesInfo) {
            for (DeviceEventListener listener : deviceEventListeners) {
                listener.onDeviceEventReceived(devicesInfo);
            }
        }

        @Override
        public void onXMPPDeviceEmptyStateEventReceived() {
            for (DeviceEventListener listener : deviceEventListeners) {
                listener.onDeviceEventReceived(null);
            }
        }
    };

    /**
     * Deduplicated only by equals, unlike call listeners, so two objects of the same class can
     * both be registered.
     */
    public void addDeviceEventListener(DeviceEventListener deviceEventListener) {
        if (!deviceEventListeners.contains(deviceEventListener)) {
            deviceEventListeners.add(deviceEventListener);
        }
    }

    /**
     * Offline mode in Linphone preferences counts as force-disabled even when the flag itself is
     * false.
     */
    public boolean getForceDisableConnection() {
        return forceDisableConnection || LinphonePreferences.instance().isOfflineMode();
    }

    /**
     * Either value marks XMPP disconnected, updates the UI and cancels both timers, so setting it
     * to false does not reconnect by itself; a later authorize or onPBXReachable is needed.
     */
    public void setForceDisableConnection(boolean force_disable_connection) {
        Log.d("CONNECT", "ObserverService->setForceDisableConnection() " + force_disable_connection);
        this.forceDisableConnection = force_disable_connection;
        xmppConnected = false;
        try {
            if (LinphoneManager.isInstanciated()) {
                LinphoneManager.getInstance().updateStatusToast();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        disconnectionEvent();

        if (xmppReconnectionTimer != null) {
            xmppReconnectionTimer.cancel();
        }
        if (reconnectionTimer != null) {
            reconnectionTimer.cancel();
        }
    }

    /**
     * Central presence handler: the status toast is updated first, even for statuses that are then
     * ignored because connections are force-disabled, and again when the call is re-posted from
     * another thread.
     */
    protected void onPresenceChanged(final Presence newStatus) {
        try {
            if (LinphoneManager.isInstanciated()) {
                LinphoneManager.getInstance().updateStatusToast();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getForceDisableConnection()) {
            return;
        }

        Log.d("CONNECT", "ObserverService->onPresenceChanged() " + newStatus);
        // Calls from other threads are re-posted to the handler's thread and return, so the state
        // changes and listener notifications below always run there.
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPresenceChanged(newStatus);
                }
            });
            return;
        }
        org.linphone.oldmediastream.Log.d(TAG, "onPresenceChanged: " + newStatus);
        try {
            if (LinphoneActivity.isInstanciated()) {
                LinphoneActivity.instance().onRegistrationStateChanged(null, null, LinphoneManager.getInstance().getCurState(), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Splits errors in two: an XMPPErrorPresence leads to an XMPP reconnect, and any other
        // error leads to PBX re-authorization after 5 seconds.
        if (newStatus instanceof ErrorPresence) {
            ErrorPresence error = (ErrorPresence) newStatus;
            org.linphone.oldmediastream.Log.d(TAG, "Presence error \"" + error.getReason() + "\"");
            boolean reconnectXmpp = newStatus instanceof XMPPErrorPresence;
            if (reconnectXmpp) {
                xmppPreviousError = (XMPPErrorPresence) newStatus;
            }
            boolean reregisterOnPbx = !reconnectXmpp;

            if (reconnectXmpp) {
                // For XMPP errors the published presence wraps a default Presence together with
                // the error, rather than exposing the raw error.
                currentPresence = new PartialPresence(new Presence(), error);
            } else {
                if (reconnectionTimer != null) {
                    reconnectionTimer.cancel();
                }
                reconnectionTimer = new Timer();
                try {
                    // The task cancels itself and calls onReconnectTimeout on the timer thread;
                    // authorize then re-posts its ProgressPresence to the handler through this
                    // method.
                    reconnectionTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            cancel();
                            onReconnectTimeout();
                        }
                    }, 5000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Authentication and network errors are published as they are; other PBX errors
                // are merged with the last XMPP error, and if there is none, currentPresence keeps
                // its previous value.
                if (newStatus instanceof AuthenticationErrorPresence || newStatus instanceof NetworkErrorPresence) {
                    currentPresence = newStatus;
                } else {
                    if (xmppPreviousError != null) {
                        currentPresence = new CombinedErrorPresence(xmppPreviousError);
                    } else {
                        org.linphone.oldmediastream.Log.e(TAG, "xmppPreviousError " + xmppPreviousError);
                    }
                }
                pbxReachable = false;
            }

            // Since reregisterOnPbx is the negation of reconnectXmpp, this test holds for every
            // error presence, so each error cancels the pending XMPP reconnect and disconnects.
            if (xmppReconnectionTimer != null && (reregisterOnPbx || reconnectXmpp)) {
                xmppReconnectionTimer.cancel();
            }
            if (reregisterOnPbx || reconnectXmpp) {
                try {
                    if (xmppService != null) {
                        xmppService.disconnect();
                    }
                } catch (Exception e) {
                    org.linphone.oldmediastream.Log.d("Warning Exception");
                    e.printStackTrace();
                }
                xmppConnected = false;
                try {
                    LinphoneManager.getInstance().updateStatusToast();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                disconnectionEvent();
            }
            if (reconnectXmpp) {
                org.linphone.oldmediastream.Log.d(TAG, "Try to reconnect to XMPP server in 3 seconds.");
                if (xmppReconnectionTimer != null) {
                    xmppReconnectionTimer.cancel();
                }
                // Replaces any pending reconnect with one that fires once after 2000 ms.
                xmppReconnectionTimer = new Timer();
                try {
                    xmppReconnectionTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            cancel();
                            // The reconnect is dispatched to the UI thread, and exceptions from
                            // xmppConnect, such as its IllegalStateException while unbound, are
                            // caught and logged.
                            UIThreadDispatcher.dispatch(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        xmppConnect();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }, 2000L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Non-error statuses, such as ProgressPresence from authorize, replace the cached
            // presence directly.
            currentPresence = newStatus;
        }

        // Listeners get currentPresence, not newStatus: for an XMPP error that is the
        // PartialPresence, and for an unclassified PBX error with no previous XMPP error it is the
        // unchanged earlier presence.
        for (PresenceListener listener : presenceListeners) {
            listener.onPresenceChanged(currentPresence);
        }
    }

    private Timer xmppReconnectionTimer;
    /**
     * Last network state handled by NetworkListener, used to ignore repeated broadcasts with the
     * same state.
     */
    private NetworkInfo.State connectedSatet = null;

    /**
     * Runs on the reconnection timer thread; the reachability check avoids authorize's
     * IllegalStateException.
     */
    private void onReconnectTimeout() {
        if (networkReachable) {
            authorize();
        }
    }

    public void setNetworkReachable(boolean networkReachable) {
        this.networkReachable = networkReachable;
    }

    /**
     * Marks the network down and reports a NetworkErrorPresence, which is processed further only
     * when connections are not force-disabled.
     */
    protected void onNetworkUnreachable() {
        networkReachable = false;
        onPresenceChanged(new NetworkErrorPresence());
    }

    /**
     * Stores the credentials in App and keeps the details in usDet, where authorize and
     * xmppConnect read the XMPP password.
     */
    public void updateUserDat(UserDetails response) {
        Log.i("CONNECT", "ObserverService->updateUserDat()");
        App.getInstance().updateUserCredentials(response);
        usDet = response;
    }

    /**
     * disconnectionEvent runs first so xmppConnect does not take its already-connected shortcut.
     * Credentials are saved even when connections are force-disabled, and the connection timestamp
     * is reset before connecting.
     */
    public boolean onPBXReachable(UserDetails response) {
        Log.d("CONNECT", "ObserverService->onPBXReachable() try");
        disconnectionEvent();
        updateUserDat(response);
        if (getForceDisableConnection()) {
            return false;
        }

        Log.d("CONNECT", "ObserverService->onPBXReachable()");
        pbxReachable = true;
        xmppLastConnectionTime = 0;
        return xmppConnect();
    }

    /**
     * Authorization is used when network or authentication issues are occurred. It starts the
     * authorization task, which then tries to connect to the CTI service.
     *
     * @throws IllegalStateException if network is not reachable.
     */
    private void authorize() {
        // Returns early if already connected and throws if the network is down; otherwise it
        // publishes progress, needs username, password and host, and then starts a
        // ProcessAuthorizationTask whose result leads to onPBXReachable.
        Log.d("CONNECT", "ObserverService->authorize() try");
        if (xmppConnected) {
            return;
        }
        if (!networkReachable) {
            throw new IllegalStateException("Authorization is impossible when network is not reachable.");
        }
        try {
            onPresenceChanged(new ProgressPresence());
            String username = App.getInstance().getCurrentUsername();
            // The XMPP password from the user details is preferred, and the PBX password is the
            // fallback when it is null.
            String xmpp_password = (usDet.getXmppPassword() != null) ? usDet.getXmppPassword() : App.getInstance().getCurrentPBXPassword();
            String host = App.getInstance().getCurrentHost();
            if (username == null)
                return;
            if (xmpp_password == null)
                return;
            if (host == null)
                return;

            Log.d("CONNECT", "ObserverService->authorize() try start ProcessAuthorizationTask");
            if (usDet != null) {
                Log.d("CONNECT", "ObserverService->authorize() start ProcessAuthorizationTask");
                // A new task starts when there is none, when the last one is not running, or when
                // it was started for different details; one already running for the same usDet is
                // left alone.
                if (authorizationTask == null || authorizationTask.getStatus() != AsyncTask.Status.RUNNING || authorizationTask.ud != usDet) {
                    authorizationTask = new ProcessAuthorizationTask();
                    authorizationTask.execute(username, xmpp_password, host);
                }
            }
        } catch (Exception e) {
            org.linphone.oldmediastream.Log.d("Warning Exception");
            e.printStackTrace();
        }
    }

    /**
     * The most recent authorization task, kept so authorize can tell whether one is still running.
     */
    ProcessAuthorizationTask authorizationTask;

    /**
     * Disconnects on the calling thread; the startedAt value is passed through to XMPPService
     * unchanged.
     */
    public void xmppDisconnect(long startedAt) {
        if (xmppService != null) {
            xmppService.disconnect(startedAt);
        }
    }

    public void xmppDisconnectAsync() {
        xmppDisconnectAsync(-2);
    }

    /**
     * The service is copied into a final local, so the queued disconnect still has it even after
     * onDestroy sets xmppService to null right after calling this.
     */
    public void xmppDisconnectAsync(final long startedAt) {
        if (xmppService == null)
            return;

        final XMPPService service = xmppService;
        service.executeInXmppConnectionThread(new Runnable() {
            @Override
            public void run() {
                if (service != null) {
                    service.disconnect(startedAt);
                }
            }
        });
    }

    /**
     * Index into the port list built by xmppConnect; onDisconnected advances it and xmppConnect
     * wraps it to 0 when it goes past the end or below zero.
     */
    private int numCurPort = 0;
    /**
     * Time of the last accepted connect attempt; while connected, attempts closer than 5 seconds
     * to it are rejected.
     */
    private long xmppLastConnectionTime = 0;

    /**
     * Returns true when a connect call was made or the session is already connected, and false
     * when the network is down, the attempt cap is reached, the call was throttled, credentials
     * are incomplete or connect threw.
     */
    protected boolean xmppConnect() {
        if (!isNetworkReachable()) {
            attemptsConnectionCount = 0;
            return false;
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getInstance().getApplicationContext());
        // While the "visible" preference is true the counter is reset on every call, so the
        // 5-attempt cap is never reached.
        boolean isVisible = settings.getBoolean("visible", false);
        if (isVisible) {
            attemptsConnectionCount = 0;
        }
        // After 5 counted attempts the counter is set to 10, which keeps every later call refused
        // until something resets it, and ChatConnector is told that no XMPP connection is being
        // started.
        if (attemptsConnectionCount >= 5) {
            attemptsConnectionCount = 10;
            ChatConnector.INSTANCE.setXmppConnectionStarted(false);
            return false;
        }
        Log.i("CONNECT", "ObserverService->xmppConnect()");
        org.linphone.oldmediastream.Log.e(TAG, "xmppConnect----------");
        App app = App.getInstance();
        // Both values start as the current extension; the extension is replaced by the JID when
        // UserDetails has one, and username stays the extension.
        String username = app.getCurrentExtension();
        String extension = app.getCurrentExtension();
        try {
            if (UserDetails.getJid() != null) {
                extension = UserDetails.getJid();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String xmpp_password = (usDet.getXmppPassword() != null) ? usDet.getXmppPassword() : app.getCurrentPBXPassword();
        String host = LinphonePreferences.instance().getCurrentHost();
        // The bound check comes after the credential lookups, so calling this before binding
        // throws IllegalStateException, which the timer callback catches.
        if (!xmppServiceBound) {
            throw new IllegalStateException("Can't register to XMPP server when XMPP service is not bound");
        }
        org.linphone.oldmediastream.Log.e("CONNECT", " | extension " + extension + " password " + (xmpp_password != null ? xmpp_password.hashCode() : 0) + " host " + host + " username " + username);
        if (username != null && extension != null && xmpp_password != null && host != null) {
            long time = System.currentTimeMillis();
            // When not connected every call passes and records the time; when connected a second
            // call within 5 seconds returns false.
            if (!xmppConnected || (time - xmppLastConnectionTime >= 5000L)) {
                xmppLastConnectionTime = time;
            } else {
                return false;
            }
            // Builds a deduplicated, order-preserving port list, drops three fixed port strings
            // and appends "443" if absent. For example, ports ["5060","7000","7000"] give
            // ["7000","443"]; with numCurPort 2 the index wraps to 0 and the host gets port 7000.
            List<String> portList = new ArrayList<String>();
            if (LinphoneManager.isInstanciated() && LinphoneManager.getInstance().mDetails.getPORTs() != null) {
                List<String> tmp = LinphoneManager.getInstance().mDetails.getPORTs();
                for (int i = 0; i < tmp.size(); i++) {
                    if (!portList.contains(tmp.get(i)))
                        portList.add(tmp.get(i));
                }
            }
            portList.remove("5060");
            portList.remove("80");
            portList.remove("5061");
            if (!portList.contains("443")) {
                portList.add("443");
            }
            org.linphone.oldmediastream.Log.d("XMPP PORTS", portList.toString());
            host = LinphoneUtils.getBaseHost(host);

            if (portList.size() <= numCurPort) {
                numCurPort = 0;
            }
            Log.i("CONNECT", "ObserverService->xmppConnect() xmppConnected: " + xmppConnected);
            // Already connected: reports success without reconnecting, although the throttle
            // timestamp above has already been updated.
            if (xmppConnected) {
                Log.i("CONNECT", "ObserverService->xmppConnect() STOP");
                return true;
            }
            if (portList.size() <= numCurPort || numCurPort < 0) {
                numCurPort = 0;
            }
            // Builds the host with the selected port; the second bounds check guards against
            // numCurPort having been set negative.
            host = LinphoneUtils.hostPortToString(host, portList.get(numCurPort));
            try {
                xmppService.connect(username, extension, xmpp_password, host);
                org.linphone.oldmediastream.Log.e(TAG, " ok");
            } catch (Exception e) {
                org.linphone.oldmediastream.Log.e("Exception", " Connect error");
                e.printStackTrace();
                // A failed connect still counts toward the 5-attempt cap.
                attemptsConnectionCount++;
                return false;
            }
            attemptsConnectionCount++;
            Log.i("CONNECT", "attemptsConnectionCount: " + attemptsConnectionCount);
            return true;
        } else {
            org.linphone.oldmediastream.Log.e(TAG, " Connect error");
            xmppService.disconnect();
            return false;
        }
    }

    /**
     * Called when we detect that PBX is no more reachable. It can be just an exception thrown
     * when an attempt to connect to PBX was performed. The exception will reveal the reason of error.
     *
     * @param reason the exception which tells the reason is PBX unreachable.
     */
    protected void onPBXUnreachable(Exception reason) {
        // Authentication errors take the PBX path in onPresenceChanged, which reschedules
        // authorize after 5 seconds.
        onPresenceChanged(new AuthenticationErrorPresence(reason));
    }

    /**
     * Lazily fetches the shared ColleaguesDataSource with the application context and caches it on
     * this instance.
     */
    public ColleaguesDataSource getColleaguesDataSource() {
        if (colleaguesDSInstance == null) {
            colleaguesDSInstance = ColleaguesDataSource.getInstance(getApplicationContext());
        }
        return colleaguesDSInstance;
    }

    /**
     * Prefers the data source cached on the running service, creating it there with the given
     * context if needed, and falls back to ColleaguesDataSource.getInstance when there is no
     * service or an exception occurs.
     */
    public static ColleaguesDataSource getColleaguesDataSource(Context context) {
        try {
            if (ObserverService.instance != null) {
                if (ObserverService.instance.colleaguesDSInstance == null) {
                    ObserverService.instance.colleaguesDSInstance = ColleaguesDataSource.getInstance(context);
                }
                return ObserverService.instance.colleaguesDSInstance;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ColleaguesDataSource.getInstance(context);
    }

    /**
     * Caches the active chat activity from App on first non-null lookup; a null result is looked
     * up again on the next call.
     */
    public ChatActivity getChatActivity() {
        if (chatDSInstance == null) {
            chatDSInstance = (ChatActivity) App.getInstance().getActiveChatActivity();
        }
        return chatDSInstance;
    }

    /**
     * With the cache cleared, getPresence falls back to the live connection's presence.
     */
    public void clearPresence() {
        currentPresence = null;
        try {
            if (LinphoneManager.isInstanciated()) {
                LinphoneManager.getInstance().updateStatusToast();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        org.linphone.oldmediastream.Log.d(TAG, "onPrepared");
        // In do-not-disturb the sound is not started; a single vibration is used instead, only
        // when vibration is enabled in preferences.
        if (!App.getInstance().getObserverService().getPresence().isDND()) {
            mp.start();
        } else {
            // No initial delay, then 200 ms of vibration; the repeat index -1 plays the pattern
            // once.
            long[] pattern = {0, 200};
            if (LinphonePreferences.instance().isVibrationOn()) {
                mVibrator.vibrate(pattern, -1);
            }
        }
    }

    /**
     * When we get chat message
     */
    @Override
    public boolean onMessageReceived(IChat chatId, Message message) {
        // Does nothing with the message and returns false.
        return false;
    }

    /**
     * When message read
     */
    @Override
    public void onMessageRead(String messageId) {
        // Cancels at most one notification: the first entry whose stored message id equals the
        // read id. For example, with {7 → "m1"}, reading "m1" cancels the notification tagged
        // "chat" with id 7 and removes the entry.
        Iterator it = chatNotifications.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, String> pairs = (Map.Entry) it.next();
            long chatId = (Long) pairs.getKey();
            if (pairs.getValue().equals(messageId)) {
                notificationManager.cancel(NOTIFICATION_CHAT_TAG, (int) chatId);
                it.remove();
                break;
            }
        }
    }

    /**
     * Maps a chat id to the message id whose read should clear that chat's notification; the chat
     * id is narrowed to int when cancelling.
     */
    private Map<Long, String> chatNotifications = new HashMap<Long, String>();

    public void playMessageReceivedNotification() {
    }

    @Override
    public void onHistoryComplete(String jid, boolean forced) {
    }

    @Override
    public void onHistoryReceived(IChat chatId, List<Message> messages) {
    }

    @Override
    public void onNoMoreHistory(String jid) {
    }

    @Override
    public void onHistoryReceivedError() {
    }

    @Override
    public void onMessageDelivered(String id) {
    }

}
