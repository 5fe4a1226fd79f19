/* Stand-in for WebRTC's VideoSink (org.webrtc): takes video frames; no media flows here. */
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
