/* Stand-in for WebRTC's VideoSource (org.webrtc); no video is captured. */
package org.webrtc;

public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    VideoSource() {
    }

    public void dispose() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
