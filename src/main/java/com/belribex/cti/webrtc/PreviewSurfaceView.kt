/*
 * SurfaceView that is also a WebRTC VideoSink and hands every frame to a SurfaceEglRenderer that
 * draws on its surface. Both constructors register the renderer as the surface holder callback and
 * turn mirroring on. init must run on the main thread with a shared EGL context. release frees the
 * renderer.
 */
package com.belribex.cti.webrtc

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.SurfaceView
import org.webrtc.EglBase
import org.webrtc.GlRectDrawer
import org.webrtc.SurfaceEglRenderer
import org.webrtc.ThreadUtils
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class PreviewSurfaceView : SurfaceView, VideoSink {

    /**
     * Named after the view's resource entry name, which is read while the view is being
     * constructed.
     */
    private val eglRenderer = SurfaceEglRenderer(resourceName)

    constructor(context: Context) : super(context) {
        holder.addCallback(eglRenderer)
        setMirror(mirror = true)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        holder.addCallback(eglRenderer)
        setMirror(mirror = true)
    }

    fun init(sharedContext: EglBase.Context) {
        // Throws when called off the main thread.
        ThreadUtils.checkIsOnMainThread()
        // Uses no config attributes, a plain EGL config and a GlRectDrawer.
        eglRenderer.init(
            sharedContext,
            null,
            EglBase.CONFIG_PLAIN,
            GlRectDrawer()
        )
    }

    fun release() {
        eglRenderer.release()
    }

    fun setMirror(mirror: Boolean) {
        eglRenderer.setMirror(mirror)
    }

    private val resourceName: String
        get() = try {
            // A view without a resource id makes this throw, so the name becomes empty.
            resources.getResourceEntryName(id)
        } catch (e: Resources.NotFoundException) {
            ""
        }

    override fun onFrame(frame: VideoFrame) {
        eglRenderer.onFrame(frame)
    }
}
