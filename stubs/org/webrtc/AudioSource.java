/* Stand-in for WebRTC's AudioSource (org.webrtc); no audio is captured. */
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
