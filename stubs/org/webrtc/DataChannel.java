/* Stand-in for WebRTC's DataChannel (org.webrtc); no data flows. */
package org.webrtc;

public class DataChannel {
    private final int id;

    DataChannel(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }
}
