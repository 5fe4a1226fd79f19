/* Stand-in for WebRTC's RendererCommon (org.webrtc): renderer types; nothing is drawn. */
package org.webrtc;

public class RendererCommon {
    /** How a frame fills the view. */
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    /** Told about the first frame and resolution changes. */
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    /** Draws frames on a surface. */
    public interface GlDrawer {
        void release();
    }
}
