/* Stand-in for WebRTC's RtpTransceiver (org.webrtc); the app only names it as a type. */
package org.webrtc;

public class RtpTransceiver {
    RtpTransceiver() {
    }
}
