/*
 * Stand-in for WebRTC's Camera1Enumerator (org.webrtc): the cameras the system reports
 * (android.hardware.Camera); its capturers capture nothing.
 */
package org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator implements CameraEnumerator {
    @Override
    public String[] getDeviceNames() {
        int n = Camera.getNumberOfCameras();
        String[] names = new String[n];
        // Names here are plain "Camera i"; WebRTC's Camera1Enumerator names each camera by its
        // index, facing and orientation, so names from one do not match the other.
        for (int i = 0; i < n; i++) names[i] = "Camera " + i;
        return names;
    }

    private Camera.CameraInfo info(String deviceName) {
        String[] names = getDeviceNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(deviceName)) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                return info;
            }
        }
        return null;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        Camera.CameraInfo info = info(deviceName);
        return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        Camera.CameraInfo info = info(deviceName);
        return info != null && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return info(deviceName) == null ? null : new StandInCameraCapturer(this, deviceName);
    }

    /** A capturer that switches between the listed cameras and captures nothing. */
    static class StandInCameraCapturer implements CameraVideoCapturer {
        private final CameraEnumerator enumerator;
        private String deviceName;

        StandInCameraCapturer(CameraEnumerator enumerator, String deviceName) {
            this.enumerator = enumerator;
            this.deviceName = deviceName;
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, android.content.Context context, CapturerObserver capturerObserver) {
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
        }

        @Override
        public void stopCapture() {
        }

        @Override
        public void dispose() {
        }

        /** Moves to the next listed camera; with one camera only it reports an error. */
        @Override
        public void switchCamera(CameraSwitchHandler handler) {
            String[] names = enumerator.getDeviceNames();
            if (names.length < 2) {
                if (handler != null) handler.onCameraSwitchError("No camera to switch to");
                return;
            }
            int index = 0;
            for (int i = 0; i < names.length; i++) if (names[i].equals(deviceName)) index = i;
            deviceName = names[(index + 1) % names.length];
            if (handler != null) handler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
        }
    }
}
