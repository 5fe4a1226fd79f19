/*
 * Kotlin extensions that turn WebRTC's observer-based SDP calls into direct calls. Each one
 * creates a fresh observer and starts the native operation with it. Create calls return the
 * observer's sessionDescription. Set calls log the SDP and call await on the observer before
 * returning.
 */
package com.belribex.cti.webrtc

import org.linphone.oldmediastream.Log
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * The returned offer must still be applied with setLocalDescription.
 */
fun PeerConnection.createOffer(constraints: MediaConstraints): SessionDescription {
    val observer = CreateSdpObserver()
    createOffer(observer, constraints)
    return observer.sessionDescription
}

fun PeerConnection.createAnswer(constraints: MediaConstraints): SessionDescription {
    val observer = CreateSdpObserver()
    createAnswer(observer, constraints)
    return observer.sessionDescription
}

fun PeerConnection.setLocalDescription(sdp: SessionDescription) {
    Log.d("WEBRTC: setLocalDescription, type: ${sdp.type}, sdp: ${sdp.description}")
    val observer = SetSdpObserver()
    setLocalDescription(observer, sdp)
    observer.await()
}

fun PeerConnection.setRemoteDescription(sdp: SessionDescription) {
    // Logs the full remote SDP text at debug level.
    Log.d("WEBRTC: setRemoteDescription, type: ${sdp.type}, sdp: ${sdp.description}")
    val observer = SetSdpObserver()
    setRemoteDescription(observer, sdp)
    observer.await()
}
