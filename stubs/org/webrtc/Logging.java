/* Stand-in for WebRTC's Logging (org.webrtc); the stand-in logs nothing. */
package org.webrtc;

public class Logging {
    /** Log levels. */
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    public static void enableLogToDebugOutput(Severity severity) {
    }
}
