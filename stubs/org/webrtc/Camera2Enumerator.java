/* Stand-in for WebRTC's Camera2Enumerator (org.webrtc): the stand-in reports the camera2 API as unsupported, so Camera1Enumerator is used. */
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator extends Camera1Enumerator {
    public Camera2Enumerator(Context context) {
    }

    public static boolean isSupported(Context context) {
        return false;
    }
}
