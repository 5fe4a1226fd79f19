package org.linphone.chat.common;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.belribex.cti.App;
import com.belribex.cti.ChatActivity;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.MessageListener;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.presence.PresenceListener;
import com.belribex.cti.service.xmpp.XMPPService;

import org.linphone.ChangePresenceDialogCallback;
import org.linphone.oldmediastream.Log;

/**
 * Base activity that binds ObserverService once the app reports it ready. It receives message and
 * presence events only while it is both visible and bound.
 */
public abstract class ObserverActivity extends AppCompatActivity
        implements PresenceListener, MessageListener, ServiceConnection {
    private static final String TAG = "ObserverActivity";

    protected Handler handler = new Handler();
    protected Dialog presenceDialog;
    protected boolean hasChatNotifications = false;
    private boolean visible;
    protected Presence currentPresence;
    protected boolean presenceChangeDisabled = false;
    protected boolean observerServiceBounded;
    private boolean bindRequested;

    public void onStart() {
        super.onStart();
        Log.i("ObserverActivity->onStart()");
        // Binding starts here only if the service is already ready. If it is not, this class does
        // not bind.
        if (App.getInstance() != null && App.getInstance().isObserverServiceReady()) {
            onObserverServiceReady();
        }
    }

    protected void onResume() {
        super.onResume();
        visible = true;
        Log.i("ObserverActivity->onResume()");
        // Listeners are registered here only if the bind finished earlier. If the bind finishes
        // later, onServiceConnected registers them, because visible is already true by then.
        if (App.getInstance() != null && App.getInstance().isObserverServiceReady() && observerServiceBounded) {
            onResumeAndBounded();
        }
    }

    protected void onPause() {
        // Listeners are removed before visible is cleared, mirroring onResumeAndBounded, so they
        // never outlive the visible period.
        if (observerServiceBounded) {
            onPauseAndBounded();
        }
        visible = false;
        super.onPause();
    }

    protected void onDestroy() {
        try {
            // Unbinds whenever bindService was called, whether or not the service is connected now.
            // The catch lets destroy continue if it still fails.
            if (bindRequested) {
                bindRequested = false;
                unbindService(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    protected boolean isBounded() {
        return observerServiceBounded;
    }

    protected void onResumeAndBounded() {
        invalidateActionBarNotificationsWithoutRefresh();
        try {
            MessagesDataSource.getInstance().addListener(this, 2);
            ObserverService.instance.addPresenceListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshPresenceIcon();
    }

    protected void onPauseAndBounded() {
        MessagesDataSource
                .getInstance()
                .removeListener(this);
        ObserverService.instance.removePresenceListener(this);
    }

    private void onObserverServiceReady() {
        Log.i("ObserverActivity->onObserverServiceReady()");
        // An activity that is finishing would bind only to be destroyed, so binding is skipped.
        if (isFinishing()) {
            return;
        }

        //Bind ObserverService
        Intent intent = new Intent(this, ObserverService.class);
        Log.i("ObserverActivity->bindService()");
        bindService(intent, this, Context.BIND_AUTO_CREATE);
        bindRequested = true;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        ObserverService.ObserverBinder binder = (ObserverService.ObserverBinder) iBinder;
        binder.getService();
        // The binder only confirms the connection. Members are reached through
        // ObserverService.instance afterwards.
        observerServiceBounded = true;
        if (!ObserverService.instance.isXMPPServiceBounded()) {
            Log.e(TAG, "XMPPService is not bounded");
        }
        // Handles a bind that completes after onResume has already run.
        if (visible) {
            onResumeAndBounded();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        observerServiceBounded = false;
    }

    protected XMPPService getXMPPService() {
        if (!observerServiceBounded) {
            // Callers must check isBounded first. IllegalAccessError is an Error, so catch
            // (Exception) blocks do not catch it.
            throw new IllegalAccessError("Observer service is not bounded yet.");
        }
        return ObserverService.instance.getXMPPService();
    }

    protected void refreshPresenceIcon() {
        if (!observerServiceBounded) {
            // Same rule as getXMPPService: this throws an Error if called before the bind
            // completes.
            throw new IllegalAccessError("Observer service is not bounded yet, not possible to define personal status.");
        }
        try {
            // Any NullPointerException here, including one thrown by an override, is ignored and
            // the previous presence stays.
            onPresenceChanged(ObserverService.instance.getPresence());
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onPresenceChanged(final Presence presence) {
        // A new presence closes any open picker dialog. It also re-enables the changes that
        // ChangePresenceCallback blocked.
        if (presenceDialog != null) {
            presenceDialog.dismiss();
            presenceDialog = null;
        }

        currentPresence = presence;
        presenceChangeDisabled = false;
    }

    protected void invalidateChatNotification() {
        invalidateChatNotificationWithoutRefresh();
    }

    // update chat notification flag
    protected void invalidateChatNotificationWithoutRefresh() {
        hasChatNotifications = MessagesDataSource.getInstance().hasUnreadMessages();
    }

    @Override
    public void onMessageRead(String id) {
        invalidateChatNotification();
    }

    @Override
    public void onMessageDelivered(String id) {
    }

    /**
     * Same flag update as invalidateChatNotificationWithoutRefresh, but exceptions are logged
     * instead of propagating out of resume.
     */
    protected void invalidateActionBarNotificationsWithoutRefresh() {
        try {
            hasChatNotifications = MessagesDataSource.getInstance().hasUnreadMessages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ChangePresenceCallback implements ChangePresenceDialogCallback {

        @Override
        public void onPresenceChanged(final Presence presence) {
            // Further changes stay blocked until the service reports the new presence through
            // onPresenceChanged.
            presenceChangeDisabled = true;
            ObserverService.instance.setPresence(presence);
        }

    }

    public void startEmailActivity(String colleague) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{colleague});
        startActivity(intent);
    }

    public void startEmailActivity(final Colleague colleague) {
        startEmailActivity(colleague.getEmail());
    }


    public void startChatActivity(Colleague colleague){
        ChatActivity.start(this, colleague);
    }

}
