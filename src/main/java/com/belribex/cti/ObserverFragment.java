/*
 * A base fragment that binds to ObserverService in onStart and unbinds in onDestroy. onReady fires
 * at most once per resumed period: from onResume if the service is already connected, or from
 * onObserverServiceBounded if the connection arrives later. onPause resets that state and calls
 * onPauseAndBounded while bound. Subclasses override these hooks and reach the XMPP service only
 * once bound.
 */
package com.belribex.cti;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.fragment.app.Fragment;

import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.xmpp.XMPPService;

import org.linphone.oldmediastream.Log;

/**
 * Fragment to wait until {@link ObserverService} will be bounded.
 */
public class ObserverFragment extends Fragment implements ServiceConnection {

    protected boolean observerServiceBounded = false;

    private boolean bindRequested = false;

    private boolean ready = false;

    private static final String TAG = "ObserverFragment";

    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "ObserverFragment onStart: " + getClass().getName());

        Intent intent = new Intent(getActivity(), ObserverService.class);

        // BIND_AUTO_CREATE creates the service if it is not running, so the connection callback
        // follows.
        getActivity().bindService(intent, this, Context.BIND_AUTO_CREATE);
        bindRequested = true;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "ObserverFragment onDestroy: " + getClass().getName());

        try {
            // Unbinds whenever bindService was called, whether or not the service is connected now.
            if (bindRequested) {
                bindRequested = false;
                getActivity().unbindService(this);
            }
        } catch (Exception e) {
            Log.d(TAG, "ObserverFragment onDestroy exception", e);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The ready flag stops onReady from running twice when the connection callback has already
        // fired it.
        if (observerServiceBounded && !ready) {
            onReady();
            ready = true;
        }
    }

    @Override
    public void onPause() {
        if (observerServiceBounded) {
            onPauseAndBounded();
        }

        // Reset on every pause so the next resume fires onReady again.
        ready = false;

        super.onPause();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        observerServiceBounded = true;

        onObserverServiceBounded();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        observerServiceBounded = false;
    }

    protected void onPauseAndBounded() {

    }

    protected void onReady() {

    }

    /**
     * Method can be overridden by child to indicate that {@link ObserverService} is bounded.
     */
    protected void onObserverServiceBounded() {
        // Can run before onResume if the connection arrives first. ready then becomes true, and
        // onResume does not repeat it.
        if (!ready) {
            onReady();
            ready = true;
        }
    }

    protected XMPPService getXMPPService() {
        if (!observerServiceBounded) {
            // Throws until onServiceConnected has run. The service is then reached through its
            // static instance rather than through the binder.
            throw new IllegalAccessError("Observer service is not bounded yet.");
        }
        return ObserverService.instance.getXMPPService();
    }

}
