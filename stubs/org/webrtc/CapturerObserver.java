/* Stand-in for WebRTC's CapturerObserver (org.webrtc): where a capturer would hand its frames. */
package org.webrtc;

public interface CapturerObserver {
}
