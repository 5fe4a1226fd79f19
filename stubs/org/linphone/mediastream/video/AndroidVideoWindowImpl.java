/*
 * Stand-in for the media engine's video window (org.linphone.mediastream.video): it tells its
 * listener when the rendering and preview surfaces are ready or gone; nothing is drawn.
 */
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AndroidVideoWindowImpl {
    /** Told when the surfaces can be used and when they are gone. */
    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private final SurfaceView renderingSurface;
    private final SurfaceView previewSurface;
    private VideoWindowListener listener;
    private SurfaceHolder.Callback renderingCallback;
    private SurfaceHolder.Callback previewCallback;

    public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface) {
        this.renderingSurface = renderingSurface;
        this.previewSurface = previewSurface;
    }

    public void setListener(VideoWindowListener listener) {
        this.listener = listener;
    }

    /** Starts following the two surfaces' lifecycles. */
    public void init() {
        renderingCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (listener != null) listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, renderingSurface);
            }

            // Size and format changes are dropped here, since nothing is drawn; in the media
            // engine, a change to the rendering surface reaches its renderer.
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (listener != null) listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        };
        previewCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (listener != null) listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, previewSurface);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (listener != null) listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
            }
        };
        if (renderingSurface != null) renderingSurface.getHolder().addCallback(renderingCallback);
        if (previewSurface != null) previewSurface.getHolder().addCallback(previewCallback);
    }

    /** Stops following the surfaces. */
    public void release() {
        if (renderingSurface != null && renderingCallback != null) renderingSurface.getHolder().removeCallback(renderingCallback);
        if (previewSurface != null && previewCallback != null) previewSurface.getHolder().removeCallback(previewCallback);
    }
}
