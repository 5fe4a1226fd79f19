/*
 * Runs one XMPP session on its own Android looper thread: it connects and logs in the given
 * connection, then keeps the looper alive so other code can post work through getHandler(). The
 * loop ends when interrupt() quits it, or when the listener sees the connection close, close on
 * error or fail to reconnect. Unless interrupt() caused the stop, the service is then told of the
 * disconnect. The handler holds back group chat leave tasks while a displayed marker may still be
 * sent.
 */
package com.belribex.cti.service.xmpp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.belribex.cti.data.source.groupchat.DisplayedOnConnectionThread;
import com.belribex.cti.data.source.groupchat.JoinGroupChatOnConnectionThread;
import com.belribex.cti.data.source.groupchat.LeaveGroupChatOnConnectionThread;
import com.belribex.cti.service.xmpp.groupchat.GroupChatPushManager;
import com.belribex.cti.util.ConstantsKt;

import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

public class ConnectionObserverThread extends Thread
{
    public static final int MESSAGE_CONNECTED = 1;
    public static final int MESSAGE_DISCONNECTED = 2;
    public static final int MESSAGE_CONNECTING = 3;
    
    private static final int CONNECTION_EVENT = -100;
    private static final int RECONNECTION_DELAY = 10000;
    
    public static final String TAG = "ConnectionObserverThread";
    
    /**
     * Bound to this thread's looper; null until run() has called Looper.prepare().
     */
    private Handler handler;
    /**
     * Set only by interrupt(), so a deliberate stop is not reported to the service as a
     * disconnect.
     */
    private boolean isForceInterrupt = false;
    private Exception exception;
    private XMPPService serviceXMPP;
    int timeout = 3;
    
    private String username;
    private String password;
    private String resource;
    private Connection connection;
    private ConnectionListener connectionListener;

    public ConnectionObserverThread(String username, String password, String resource, Connection connection, XMPPService service) {
        this.username = username;
        this.password = password;
        this.resource = resource;
        this.connection = connection;
        this.connectionListener = new XMPPConnectionListener();

        this.serviceXMPP = service;
    }

    public void run() {
        Looper.prepare();

        handler = new OwnHandler();

        try {
            Log.d(TAG, "Code before connect");

            // An open connection is closed first, so each run starts a fresh session.
            if(connection.isConnected()) {
                connection.disconnect();
            }

            if (!connection.isConnected()) {
                connection.connect();
                // Added after connect() but before login(), so the listener receives this login's
                // authenticated callback.
                connection.addConnectionListener(connectionListener);
            }

            if(!connection.isAuthenticated()) {
                Log.i("CONNECT", TAG + "->run()");
                connection.login(username, password, resource);

            }

            Log.d(TAG, "Code after connect");

            // Blocks, running posted work, until the looper is quit; only then does run() continue
            // below.
            Looper.loop();
        } catch (Exception e) {
        	// The exception is kept for getException() and is logged as an error only when the
        	// service rates it unexpected. Control then falls through to the disconnect notice.
        	exception = e;
            e.printStackTrace();
            if (XMPPService.isUnexpectedError(e)) {
                Log.e(TAG, e.toString());
            }
        }

        Log.d(TAG, "Code after connect(close)");

        if (!isForceInterrupt) {
        	serviceXMPP.fireOnDisconnected();
        }
    }

    /**
     * Marks the stop as forced before quitting the looper, so run() skips fireOnDisconnected(). If
     * the handler does not exist yet, the exception is caught and printed, and the thread is still
     * interrupted.
     */
    public void interrupt() {
    	try {
            isForceInterrupt = true;
            handler.getLooper().quit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    	super.interrupt();
    }

    public Handler getHandler() {
    	return handler;
    }

    public Exception getException() {
    	return exception;
    }


    private class XMPPConnectionListener implements ConnectionListener {

        public static final String TAG = "ConnectionObserverThread.XMPPConnectionListener";

        public void connected(final XMPPConnection connection) {
        }

        public void authenticated(XMPPConnection connection, boolean resumed) {
            Log.i(TAG, "xmpp authenticated resumed: " + resumed);

            // The push manager gets the connection before push is activated.
            GroupChatPushManager.Companion.setConnection(connection);

            GroupChatPushManager.Companion.activatePush();

            if (serviceXMPP != null) {
                serviceXMPP.fireOnAuthenticated();
            }
        }


        /**
         * Quitting the looper lets run() finish and report the disconnect; the listener removes
         * itself so it does not stay attached.
         */
        public void connectionClosed() {
            GroupChatPushManager.Companion.setConnection(null);

        	handler.getLooper().quit();
            connection.removeConnectionListener(this);
        }

        public void connectionClosedOnError(Exception e) {
            GroupChatPushManager.Companion.setConnection(null);

        	exception = e;
        	handler.getLooper().quit();
            connection.removeConnectionListener(this);
        }

        public void reconnectingIn(int seconds) {
            Log.d(TAG, "reconnectingIn: " + seconds);
        }

        public void reconnectionSuccessful() {
            Log.d(TAG, "reconnectionSuccessful");
        }

        public void reconnectionFailed(Exception e) {
        	exception = e;
        	handler.getLooper().quit();
        }
    }

    /**
     * Static, so it holds no reference to the thread; outside code reaches its state only through
     * the static postponeLeaveGroupChat flag.
     */
    static class OwnHandler extends Handler {
        /**
         * Set when a displayed marker can be sent. It is cleared by the displayed task, a join
         * task or a will-not-be-sent notice, and while it is set, leave tasks wait.
         */
        private boolean groupChatDefferDisplayedTask = false;
        private int countTriesLeaveGC;
        private int MAX_TRIES_LEAVE_GC = 30;

        /**
         * Handler calls handleMessage only for messages without a callback, so posted runnables
         * are inspected here before they run.
         */
        @Override
        public void dispatchMessage(Message msg) {

            Log.d(TAG, String.format("%s has to be run...", msg));

            Runnable callback = msg.getCallback();

            if (callback != null) {

                if (callback instanceof DisplayedOnConnectionThread) {
                    groupChatDefferDisplayedTask = false;
                }

                // Leaving is postponed (re-posted every second, up to MAX_TRIES_LEAVE_GC times)
                // while a displayed marker is still pending or leaving was explicitly postponed.
                if (callback instanceof LeaveGroupChatOnConnectionThread) {
                    if (groupChatDefferDisplayedTask || postponeLeaveGroupChat) {
                        if (countTriesLeaveGC < MAX_TRIES_LEAVE_GC) {
                            postDelayed(callback, TimeUnit.SECONDS.toMillis(1));
                            countTriesLeaveGC++;
                            Log.d(TAG, String.format("Cancelled and re-posted with delay 1 sec : %s", msg));
                            return;
                        } else {
                            countTriesLeaveGC = 0;
                            postponeLeaveGroupChat = false;
                        }
                    }
                    countTriesLeaveGC = 0;
                }

                if (callback instanceof JoinGroupChatOnConnectionThread) {
                    groupChatDefferDisplayedTask = false;
                }

            }

            super.dispatchMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, String.format("%s handled...", msg));
            // A displayed marker is pending, so later leave tasks wait for it, and the retry count
            // restarts.
            if (msg.what == ConstantsKt.HANDLER_NOTIFY_DISPLAYED_CAN_BE_SENT) {
                groupChatDefferDisplayedTask = true;
                countTriesLeaveGC = 0;
            }

            if (msg.what == ConstantsKt.HANDLER_NOTIFY_DISPLAYED_WILL_NOT_BE_SENT) {
                groupChatDefferDisplayedTask = false;
            }
        }
    }


    /**
     * Written from other threads, hence volatile; the handler clears it when it stops waiting for
     * a postponed leave.
     */
    public static volatile boolean postponeLeaveGroupChat;
}
