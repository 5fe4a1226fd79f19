/* Stand-in for WebRTC's ThreadUtils (org.webrtc). */
package org.webrtc;

import android.os.Looper;

public class ThreadUtils {
    /** Throws unless called on the main thread. */
    public static void checkIsOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }
}
