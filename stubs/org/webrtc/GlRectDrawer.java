/* Stand-in for WebRTC's GlRectDrawer (org.webrtc); nothing is drawn. */
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
    @Override
    public void release() {
    }
}
