/*
 * Holds one main-looper Handler shared by every caller, so runnables posted from any thread run on
 * the UI thread in the order they were posted.
 */
package org.linphone;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main (UI) thread.
 */
public final class UIThreadDispatcher {
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private UIThreadDispatcher() {
    }

    public static Handler getmHandler() {
        return mHandler;
    }

    public static void dispatch(Runnable r) {
        mHandler.post(r);
    }

    public static void dispatchDelayed(Runnable r, long delayMs) {
        mHandler.postDelayed(r, delayMs);
    }

    /**
     * Drops only pending posts of this exact Runnable instance.
     */
    public static void removeCallbacks(Runnable r) {
        mHandler.removeCallbacks(r);
    }
}
