/* Stand-in for WebRTC's CameraVideoCapturer (org.webrtc): a camera capturer that can switch cameras. */
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {
    /** Told how a camera switch went. */
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /** Told about camera events. */
    interface CameraEventsHandler {
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
