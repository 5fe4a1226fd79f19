/* Stand-in for WebRTC's SurfaceEglRenderer (org.webrtc): follows its surface; nothing is drawn. */
package org.webrtc;

import android.view.SurfaceHolder;

public class SurfaceEglRenderer implements SurfaceHolder.Callback, VideoSink {
    private final String name;
    private boolean mirror;

    public SurfaceEglRenderer(String name) {
        this.name = name;
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes,
                     RendererCommon.GlDrawer drawer) {
    }

    public void release() {
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
