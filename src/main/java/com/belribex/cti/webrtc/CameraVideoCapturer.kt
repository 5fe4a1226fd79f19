/*
 * Creates a WebRTC camera capturer. It uses the Camera2 enumerator when the device supports it and
 * Camera1 otherwise, picks a camera name facing the requested way, and asks the enumerator to
 * build the capturer. If no name is found or no capturer is built, it logs an error and returns
 * null.
 */
package com.belribex.cti.webrtc

import android.content.Context

import org.linphone.oldmediastream.Log
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer

fun createCameraVideoCapturer(context: Context, frontCamera: Boolean, handler: CameraVideoCapturer.CameraEventsHandler? = null): CameraVideoCapturer? {
    val enumerator = getCameraEnumerator(context)

    // The early return fires only when both a camera name and a capturer exist; otherwise control
    // falls through to the failure log.
    getCameraName(frontCamera, enumerator)?.run {
        enumerator.createCapturer(this, handler)?.let {
            return it
        }
    }

    Log.e("Creating camera video capturer failed!")
    return null
}

/**
 * Splits the names into front-facing and others and keeps the wanted group. If that group is empty
 * it falls back to all names, so null comes back only when the device lists no camera; e.g. a lone
 * back camera is returned even when frontCamera is true.
 */
private fun getCameraName(frontCamera: Boolean, enumerator: CameraEnumerator): String? {
    val deviceName = enumerator.deviceNames

    // First, try to find preferred camera
    return deviceName
        .partition { enumerator.isFrontFacing(it) }.run {
            if (frontCamera) first else second
        }
        .ifEmpty { deviceName.toList() }
        .firstOrNull()
}

private fun getCameraEnumerator(context: Context): CameraEnumerator {
    return if (Camera2Enumerator.isSupported(context)) {
        Camera2Enumerator(context)
    } else {
        Camera1Enumerator()
    }
}
