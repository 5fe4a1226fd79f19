/*
 * Base PeerConnection observer that logs every callback at debug level with the tag as a prefix,
 * and does nothing more. Subclasses override only the events they must act on and inherit logging
 * for the rest. No state is kept and no event is forwarded anywhere.
 */
package com.belribex.cti.webrtc

import org.linphone.oldmediastream.Log
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

/**
 * The tag prefixes each log line so output from different instances can be told apart.
 */
abstract class DefaultPeerConnectionObserver(private val tag: String) : PeerConnection.Observer {

    /**
     * A subclass override replaces this log line unless it calls super.
     */
    override fun onIceCandidate(iceCandidate: IceCandidate) {
        Log.d("$tag: onIceCandidate($iceCandidate)")
    }

    override fun onDataChannel(dataChannel: DataChannel) {
        // Only the channel id is logged, not the channel object.
        Log.d("$tag: onDataChannel(DataChannel({id: ${dataChannel.id()}}))")
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        Log.d("$tag: onIceConnectionReceivingChange($receiving)")
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        Log.d("$tag: onIceConnectionChange($newState)")
    }

    override fun onStandardizedIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        Log.d("$tag: onStandardizedIceConnectionChange($newState)")
    }

    /**
     * No transceiver details are logged, only that a track arrived.
     */
    override fun onTrack(transceiver: RtpTransceiver) {
        Log.d("$tag: onTrack()")
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        Log.d("$tag: onIceGatheringChange($newState)")
    }

    override fun onAddStream(stream: MediaStream) {
        // Streams are identified in the log by id only.
        Log.d("$tag: onAddStream(MediaStream({id: ${stream.id}}))")
    }

    override fun onSignalingChange(newState: PeerConnection.SignalingState) {
        Log.d("$tag: onSignalingChange($newState)")
    }

    /**
     * The removed candidates are not printed, only that the event occurred.
     */
    override fun onIceCandidatesRemoved(iceCandidates: Array<IceCandidate>) {
        Log.d("$tag: onIceCandidatesRemoved()")
    }

    override fun onRemoveStream(stream: MediaStream) {
        Log.d("$tag: onRemoveStream(MediaStream({id: ${stream.id}}))")
    }

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        Log.d("$tag: onConnectionChange($newState)")
    }

    override fun onRenegotiationNeeded() {
        Log.d("$tag: onRenegotiationNeeded()")
    }

    /**
     * Neither the receiver nor the stream list is printed.
     */
    override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
        Log.d("$tag: onAddTrack()")
    }
}
