/*
 * Runs a bound Android service that owns one XMPP connection at a time and reports its state and
 * presence to registered listeners. connect() works out a delay, then a Timer thread disconnects
 * and calls connectNow(). connectNow() builds a Smack TCP configuration on the UI thread, replaces
 * the connection and starts a ConnectionObserverThread that drives the session. That thread, and
 * others, report back through the fire methods. Presence changes from the connection's
 * PresenceManager are re-posted through a Handler before they reach presence listeners.
 */
package com.belribex.cti.service.xmpp;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.UserDetails;
import com.belribex.cti.App;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.presence.PresenceListener;
import com.belribex.cti.service.xmpp.presence.PresenceManager;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import javax.net.ssl.SSLSocketFactory;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.UIThreadDispatcher;

public class XMPPService extends Service {

    public static final String TAG = "XMPPService";

    /**
     * Default XMPP domain, used when the extension has no domain part.
     */
    public final static String XMPP_SERVICE = "belribex";
    /**
     * Used as the Smack reply timeout, the socket connect timeout and the upper bound of the
     * reconnect delay in connect().
     */
    private static final int CONNECT_TIMEOUT = 3000;

    public static final String XMPP_BOSH_URL = "/cticonnect/http-bind/";

    private final IBinder binder = new XMPPServiceBinder();
    private XMPPTCPConnectionConfiguration connectionConfig;

    private Connection connection = null;

    /**
     * Static, so the observer thread is shared by all instances of the service; each new
     * connection interrupts and replaces it.
     */
    private static ConnectionObserverThread connectionThread;

    private boolean connected = false;

    private LinkedList<SimpleConnectionListener> connectionListeners = new LinkedList<SimpleConnectionListener>();
    private List<PresenceListener> presenceListeners = new LinkedList<PresenceListener>();

    private SmackPresenceListener presencePersonalListener = new SmackPresenceListener();

    private Handler handler = new Handler();

    private Timer mTimer = new Timer();
    private String resource = null;
    /**
     * Starts at -1, is set to 0 after each connect() and holds a caller-supplied time after
     * disconnect(long); connect() derives its wait from it.
     */
    private long timeDisconnect=-1;

    @Override
    public void onCreate() {
        super.onCreate();

        SmackConfiguration.setDefaultPacketReplyTimeout(CONNECT_TIMEOUT);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer first drops any pending delayed connect so it cannot reopen a
        // connection after teardown.
        mTimer.cancel();
        if (connectionThread != null) {
            connectionThread.interrupt();
            connectionThread = null;
        }
        disconnect();

        super.onDestroy();
    }
    
    public Connection getConnection() {
        return connection;
    }
    
    public ConnectionObserverThread getConnectionThread() {
        return connectionThread;
    }

    public boolean isConnected() {
        return connected;
    }
    /**
     * Written by connectNow() on the timer thread and read by connect() on the caller's thread,
     * hence volatile.
     */
    private volatile long lastConnectCalledTime; 

    public void connect(final String username, final String extension, final String password, final String host) {
    	long delay = 0L;
    	
    	// With the initial -1 the difference is huge, so delay goes negative and becomes 0.
    	long diff = System.currentTimeMillis() - timeDisconnect ; 
    	if (timeDisconnect!= 0 ){
    		// Example: disconnect recorded 1000 ms ago gives 3000 - 1000 = 2000 ms.
    		delay =  CONNECT_TIMEOUT  - diff;
    	} else {
    		delay = CONNECT_TIMEOUT ;
    	}
    	// A zero delay is used when the wait has already passed or when the last connectNow() is
    	// more than 3000 ms old. Otherwise the time since that call is added, so 2000 plus 500
    	// gives 2500, capped below at 3000.
    	if (delay < 0 || SystemClock.uptimeMillis() - lastConnectCalledTime  > CONNECT_TIMEOUT) {
    		delay = 0;
    	} else {
    		delay = delay + (SystemClock.uptimeMillis() - lastConnectCalledTime);
    	}
    	if (delay > CONNECT_TIMEOUT) {
    		delay = CONNECT_TIMEOUT ;
    	}
    	
    	Log.i("CONNECT", "XMPPService->connectNow() delay " + delay);
    	// Only the newest request survives: the previous timer and its pending task are cancelled
    	// and a fresh Timer takes its place.
    	mTimer.cancel();
    	final Timer timer = new Timer();
    	mTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i("CONNECT", "XMPPService->disconnect()");
            	disconnect();
                Log.i("CONNECT", "XMPPService->connectNow()");
                connectNow(username, extension, password, host);
                // Ends the one-shot timer's thread once the reconnect has run.
                timer.cancel();
            }
        }, delay );
    	
        // Zeroing this makes the next connect() start from the full 3000 ms unless a disconnect
        // time is recorded in between.
        timeDisconnect = 0;
    }

    public void connectNow(final String username, final String extension, final String password, final String host) {
    	lastConnectCalledTime = SystemClock.uptimeMillis();
    	try {
    		// The return leaves connectNow() entirely, so checkJidAndPBXVersion() is also skipped
    		// while in failover.
    		if (LinphoneManager.isFailover)	return;
    		
    		Log.d("CONNECT", "Connect ( " + extension + " / " + host  + ")");
    		String id = "cti-android-"+LinphoneUtils.getUsernameFromAddress(extension);
    		// The resource is kept across reconnects for the same user and rebuilt only when the
    		// user part of the extension changes.
    		if (this.resource != null && !this.resource.startsWith(id)) {
    			this.resource = null;
    		}
    		if (this.resource == null) {
		    	String android_id = Settings.Secure.getString(this.getApplicationContext().getContentResolver(),
	                    Settings.Secure.ANDROID_ID); 
		        
		    	// When the device id is null or shorter than 4 characters, 8 characters of a
		    	// random UUID take its place, so that part of the resource differs between
		    	// instances.
		    	if (android_id == null || android_id.length() < 4) {
		    		android_id = UUID.randomUUID().toString().substring(0, 8);
		    	}
		    	
		    	this.resource = id + "-"+ android_id;
    		}
	        // Only one observer thread may run; the old one is interrupted before the new
	        // connection gets its own.
	        if (connectionThread != null) {
	            connectionThread.interrupt();
	            connectionThread = null;
	        }
	        
	        // Port 5223 is passed as the default when the host string carries none.
	        final Integer port = Integer.valueOf(LinphoneUtils.getBasePort(host, "5223"));
	        final String baseHost = LinphoneUtils.getBaseHost(host);
	        
	        UIThreadDispatcher.dispatch(new Runnable() {
				@Override
				public void run() {
					try {
						XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
						
						builder.setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible);
						builder.setSocketFactory(SSLSocketFactory.getDefault());
				        
				        // An extension of the form user@domain supplies its domain as the service
				        // name; a bare extension falls back to XMPP_SERVICE.
				        builder.setServiceName(!extension.contains("@") ?  XMPPService.XMPP_SERVICE: extension.split("@")[1]);
				        
						builder.setHost(baseHost);
						builder.setPort(port);
						builder.setUsernameAndPassword(extension, password);
						builder.setConnectTimeout(CONNECT_TIMEOUT);
						builder.setDebuggerEnabled(false);
						builder.setCompressionEnabled(true);
						
						XMPPTCPConnection.setUseStreamManagementDefault(true);

						connectionConfig = builder.build();
						
						// The previous connection is closed before it is replaced, so its
						// listeners and socket do not linger.
						if (connection != null)
							connection.disconnect();

						connection = new Connection(connectionConfig);

						connection.getPresenceManager().addPresenceListener(presencePersonalListener);

						Log.i("CONNECT", "XMPPService->connect()");
						connectionThread = new ConnectionObserverThread(extension, password, XMPPService.this.resource, connection, XMPPService.this);
						connectionThread.setName("BOSHConnectionHandlerThread [" + connection.hashCode() + "]");
						connectionThread.start();					
					} catch (Exception e) {
						e.printStackTrace();
						fireOnDisconnected(e);
					}
				}
			});


		} catch (Exception e) {
			e.printStackTrace();
			fireOnDisconnected(e);
		}
		// Runs after every connectNow() that gets past the failover check, even when setup threw.
		checkJidAndPBXVersion();
    }

	private void checkJidAndPBXVersion() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Throttled: nothing happens if user details were requested within the last 10
					// seconds.
					if (System.currentTimeMillis() - UserDetails.getLastRequestTime() > 10000) {
						Log.d("CONNECT", "checkJidAndVersion");
						SharedPreferences sp = LinphoneManager.getContext().getSharedPreferences(getString(R.string.pref_settings_key), 0);
						if (sp != null) {
							String username = sp.getString("username", "");
							String pwd = sp.getString("password", "");
							String host = LinphonePreferences.instance().getCurrentHost();
							String port = LinphonePreferences.instance().getCurrentPort();
							UserDetails details = null;
							LinphonePreferences.instance().setCheckConnectContains(null);
							details = PbxHelper.getUserDetails(host, port);
							// String concatenation turns a null JID into the text "null", so the
							// comparison itself never throws.
							String savedJid = "" + LinphonePreferences.instance().getJid();
							String curJid = "" + UserDetails.getJid();
							String savedPbxVersin = LinphonePreferences.instance().getPBXVersion();
							// The PBX is restarted when the JID changed, or when a saved PBX
							// version exists and differs from the server's.
							if (!savedJid.equals(curJid) || (!savedPbxVersin.isEmpty() && !savedPbxVersin.equals(details.getVersion()))) {
								LinphoneManager.getInstance().startPBX(true);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

    public void disconnect() {
    	// -2 is the sentinel meaning "do not record a disconnect time".
    	disconnect(-2);
    }
    
    public void disconnect(long curTime) {

    	// Presence is cleared before the socket closes; a failure here is logged and does not stop
    	// the disconnect.
    	try {
	    	if (App.getInstance() != null && App.getInstance().getObserverService() != null) {
				//Clean presence info before disconnect
				App.getInstance().getObserverService().clearPresence();
	    	}

		} catch (Exception e) {
			e.printStackTrace();
		}
        
        if (curTime != -2)
        	timeDisconnect = curTime;

        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
    }

    public void addPresenceListener(final PresenceListener listener) {
        // Duplicates are ignored, so a listener receives each event once.
        if (presenceListeners.contains(listener)) return;

        presenceListeners.add(listener);
    }

    public void removePresenceListener(final PresenceListener listener) {
        presenceListeners.remove(listener);
    }

    protected void firePresenceChanged(final Presence presence) {
        for (PresenceListener listener : presenceListeners) {
            listener.onPresenceChanged(presence);
        }
    }

    public void addSimpleConnectionListener(final SimpleConnectionListener listener) {
        if (!connectionListeners.contains(listener)){
        	org.linphone.oldmediastream.Log.i("hSync XMPPService->addSimpleConnectionListener: " + listener );
            connectionListeners.add(listener);
        }
    }

    public void removeSimpleConnectionListener(final SimpleConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void fireOnConnected(boolean xmppConnected) {
    	Log.d("XMPPService", "fireOnConnected isXmppEvent: " + xmppConnected);
    	try {

			// Taken from the live connection, so connected stays false when it is already down.
			connected = connection.isConnected();

			if (!connected)
				return;

			final PresenceManager presenceManager = connection.getPresenceManager(); 

			// The current presence is pushed first, so listeners see it before onConnected.
			if (presenceManager.isPresenceLoaded()){
				firePresenceChanged(presenceManager.getPresence());
			}

			for (SimpleConnectionListener connectionListener : connectionListeners) {
				connectionListener.onConnected();
			}

			// onXmppConnected follows onConnected only when the caller marks the event as coming
			// from XMPP.
			if (xmppConnected) {
				for (SimpleConnectionListener connectionListener : connectionListeners) {
					connectionListener.onXmppConnected();
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    protected void fireOnConnecting() {
    	org.linphone.oldmediastream.Log.i("hSync XMPPService->fireOnConnecting: " + connectionListeners);
        for (SimpleConnectionListener connectionListener : connectionListeners) {
            connectionListener.onConnecting();
        }
    }

    public void fireOnAuthenticated() {
        for (SimpleConnectionListener connectionListener : connectionListeners) {
            connectionListener.onXmppAuthenticated();
        }
    }

    protected void fireOnDisconnected() {
        connected = false;

        fireOnDisconnected("Unknown reason");
    }

    private void fireOnDisconnected(Exception e) {
        final StringBuilder sb = new StringBuilder();

        if (e.getMessage() != null && e.getMessage().length() > 0) {
            sb.append(e.getMessage()).append("\n");
        }

        fireOnDisconnected(sb.append(Log.getStackTraceString(e)).toString());
    }

    private void fireOnDisconnected(String error) {

    	Log.d("XMPPService", "fireOnDisconnected error: " + error);
    	// Iterates a copy, so a listener may remove itself from the list during onDisconnected.
    	SimpleConnectionListener[] listenersCopy = connectionListeners.toArray(new SimpleConnectionListener[0]);
        for (SimpleConnectionListener connectionListener : listenersCopy) {
            connectionListener.onDisconnected(error);
        }
    }

    /**
     * Receives presence from the connection's PresenceManager on its thread and re-dispatches it
     * through handler, so presence listeners run on the handler's thread.
     */
    protected class SmackPresenceListener implements PresenceListener {
        @Override
        public void onPresenceChanged(final Presence presence) {
            handler.post(new Runnable() {
            	
                @Override
                public void run() {
                    firePresenceChanged(presence);
                }
            });
        }
    }

    /**
     * Lets bound clients reach this service instance directly.
     */
    public class XMPPServiceBinder extends Binder {
        public XMPPService getService() {
            return XMPPService.this;
        }
    }

    /**
     * Queues work on the observer thread's Handler; when no thread exists the runnable is dropped.
     */
    public void executeInXmppConnectionThread(final Runnable r) {
    	try {
    		ConnectionObserverThread connectionThread = getConnectionThread();
    		if (connectionThread != null)
    			connectionThread.getHandler().post(r);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
    
    /**
     * Walks to the root cause and returns false for the known connection-loss messages listed
     * below. A root cause with a null message throws inside the check, which is caught, and the
     * method then returns true.
     */
    public static boolean isUnexpectedError(Exception actualError) {
    	try {
	    	Throwable error = actualError;
	    	while (error.getCause() != null) {
	    		error = error.getCause();
	    	}
	    	Log.d(TAG, "MessageCause: " + error.getMessage() + "(" + error.getClass().getName()+ ")");
	    	if(error.getMessage().startsWith("Failed to register to server") || error.getMessage().startsWith("No response from the server.")
	    			|| error.getMessage().startsWith("Not connected to server.")
	    			|| error.getMessage().startsWith("Could not obtain response")
	    			|| error.getMessage().startsWith("Session explicitly closed by caller")
	    			){
	    		return false;
	    	}
    	}catch (Exception e) {
			actualError.printStackTrace();
		}
    	return true;
    }
}
