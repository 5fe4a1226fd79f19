/* Stand-in for WebRTC's SurfaceTextureHelper (org.webrtc): where camera frames would arrive; none do. */
package org.webrtc;

public class SurfaceTextureHelper {
    private final String threadName;

    SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() {
    }
}
