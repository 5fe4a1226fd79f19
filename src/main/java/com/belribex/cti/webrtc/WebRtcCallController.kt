/*
 * Runs one WebRTC call's PeerConnection for a signalling layer that exchanges whole SDP strings.
 * Callers make or handle offers and answers, then read the local SDP once enough ICE candidates
 * have been gathered. One local MediaStream, holding an audio track and an optional local video
 * track, outlives individual connections. The connection itself is rebuilt for pause, resume,
 * incompatible offers and some ICE restarts, and each replaced connection is torn down later on a
 * single-thread executor. The inner observer counts relay candidates down on the gathering latch
 * and reattaches remote video, while the track and view setters keep sinks on whichever track and
 * view are current.
 */
package com.belribex.cti.webrtc

import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.linphone.core.MediaDirection
import org.linphone.oldmediastream.Log
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * The constructor views only seed the public localVideoView and remoteVideoView properties below;
 * from then on, the setters do all sink attachment.
 */
class WebRtcCallController(
    localVideoView: VideoSink? = null,
    remoteVideoView: VideoSink? = null
) {

    private var peerConnection: PeerConnection? = null
    private var mediaStream: MediaStream? = null
    /**
     * Switching tracks moves both the current localVideoView and sentVideoSink from the old track
     * to the new one, so the preview and sentVideoSize always follow the track actually being
     * sent; assigning null just detaches them.
     */
    private var localVideoTrack: VideoTrack? = null
        set(track) {
            if (field == track) { // No change
                return
            }
            localVideoView?.also { view ->
                field?.removeSink(view)
                track?.addSink(view)
            }
            // sentVideoSink is not tied to any view, so it is moved even when localVideoView is
            // null.
            track?.addSink(sentVideoSink)
            field?.removeSink(sentVideoSink)
            field = track
        }
    /**
     * Same sink hand-over as localVideoTrack, but only for remoteVideoView; the observer callbacks
     * are what assign this.
     */
    private var remoteVideoTrack: VideoTrack? = null
        set(track) {
            if (field == track) { // No change
                return
            }
            remoteVideoView?.also { view ->
                field?.removeSink(view)
                track?.addSink(view)
            }
            field = track
        }

    /**
     * Replacing the view moves it off the current local track, if any; a null view only removes
     * the old one.
     */
    var localVideoView: VideoSink? = localVideoView
        set(view) {
            if (field == view) { // No change
                return
            }
            localVideoTrack?.also { track ->
                track.removeSink(field)
                if (view != null) track.addSink(view)
            }
            field = view
        }
    /**
     * Mirror of localVideoView for the remote track.
     */
    var remoteVideoView: VideoSink? = remoteVideoView
        set(view) {
            if (field == view) { // No change
                return
            }
            remoteVideoTrack?.also { track ->
                track.removeSink(field)
                if (view != null) track.addSink(view)
            }
            field = view
        }

    /**
     * A fresh latch is made by every createOffer and createAnswer; getLocalSessionDescription
     * waits on whichever one is current.
     */
    private var gatheringIceCandidatesLatch: CountDownLatch? = null
    /**
     * Kept so that an audio track created later in createMediaStreamIfRequired starts in the last
     * requested state.
     */
    var audioTrackEnabled: Boolean = true
        private set

    /**
     * Uses rotated dimensions: a 640x480 frame with 90-degree rotation is recorded as 480x640. It
     * stays 0x0 until the first frame arrives.
     */
    var sentVideoSize = VideoSize(0, 0)
        private set
    /**
     * Receives every ICE connection state the observer reports, after the base observer has
     * handled it.
     */
    var connectionStateListener: ((PeerConnection.IceConnectionState) -> Unit)? = null
    private val sentVideoSink = VideoSink { frame ->
        sentVideoSize = VideoSize(frame.rotatedWidth, frame.rotatedHeight)
    }
    /**
     * A single thread runs deferred disposals one at a time in submit order, so dispose() can
     * queue the stream's disposal behind them.
     */
    private val disposeExecutor = Executors.newSingleThreadExecutor()

    /**
     * The stream must exist before the connection, because createPeerConnection adds mediaStream
     * to it.
     */
    fun makeOffer(params: MediaParams) {
        Log.i("WEBRTC: create offer")
        createMediaStreamIfRequired(params)
        createPeerConnectionIfRequired()
        createOffer(getSdpConstraints(), params)
    }

    private fun createOffer(constraints: MediaConstraints, params: MediaParams? = null) {
        // The latch has to be in place before setLocalDescription starts gathering, or early relay
        // candidates would count down the previous latch.
        val latchCount = getLatchCount(params)
        gatheringIceCandidatesLatch = CountDownLatch(latchCount)
        val offer = peerConnection!!.createOffer(constraints)
        val modified =
            SessionDescription(SessionDescription.Type.OFFER, SdpUtils.addVideoLinesIfRequired(offer.description))
        peerConnection!!.setLocalDescription(modified)
    }

    /**
     * Sending video needs two relay candidates, everything else needs one: a null direction or
     * Inactive gives 1, any other direction gives 2, and null params also give 1.
     */
    private fun getLatchCount(params: MediaParams?): Int {
        val sendingVideo = params != null &&
                params.videoDirection != null &&
                params.videoDirection != MediaDirection.Inactive
        return if (sendingVideo) 2 else 1
    }

    /**
     * Returns at once when gathering is complete. Otherwise it blocks the caller for up to 800 ms
     * waiting for relay candidates. On timeout it still returns whatever local description holds
     * so far.
     */
    fun getLocalSessionDescription(): SessionDescription {
        if (peerConnection!!.iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
            return peerConnection!!.localDescription
        }
        if (!gatheringIceCandidatesLatch!!.await(800, TimeUnit.MILLISECONDS)) {
            Log.w("WEBRTC: ICE gathering complete timeout!")
        }
        return peerConnection!!.localDescription
    }

    fun handleAnswer(sdp: String): Boolean {
        require(SdpUtils.isSdp(sdp)) { "WEBRTC: malformed SDP:\n$sdp" }
        Log.i("WEBRTC: handle answer")
        // In STABLE no offer is outstanding, so the answer is dropped and false is reported to the
        // caller.
        if (peerConnection!!.signalingState() == PeerConnection.SignalingState.STABLE) {
            Log.w("WEBRTC: PeerConnection in stable state. Discard ANSWER.")
            return false
        }
        // If the remote description already set was BUNDLE and the new answer is not, the new
        // answer is ignored but reported as handled (true).
        if (peerConnection!!.remoteDescription?.description
                ?.takeIf { SdpUtils.isBundle(it) && SdpUtils.isNotBundle(sdp) } != null
        ) {
            Log.w("WEBRTC: Previous remote answer SDP was a BUNDLE, but this one isn't. Discard ANSWER.")
            return true
        }
        val modified = SessionDescription(
            SessionDescription.Type.ANSWER,
            SdpUtils.addVideoLinesIfRequired(sdp)
        )
        peerConnection!!.setRemoteDescription(modified)
        return true
    }

    fun handleOffer(sdp: String, params: MediaParams?, isIncoming: Boolean = false) {
        require(SdpUtils.isSdp(sdp)) { "WEBRTC: malformed SDP:\n$sdp" }
        // Starts the incoming call on a fresh connection; the old one is only detached here and
        // disposed 4 s later on the executor.
        if (isIncoming) { // clear peerConnection to be able receive incoming call
            disposePeerConnection()
        }
        // If we already have PeerConnection try check if it compatible with SDP
        peerConnection?.remoteDescription?.description
            ?.takeIf { SdpUtils.areNotCompatible(it, sdp) }
            ?.also { noCompatible ->
                Log.w("WEBRTC: Remote offer is not compatible with saved previously offer. Recreate PeerConnection.")
                // Detaches the old connection, so createPeerConnectionIfRequired below builds a
                // new one against the same media stream.
                disposePeerConnection()
            }
        Log.i("WEBRTC: handle offer")
        createMediaStreamIfRequired(params)
        createPeerConnectionIfRequired()
        // This brings the local video track in line with params: an existing track is dropped if
        // video is no longer sent, and a missing one is added if it is. With null params, an
        // existing track is removed and a missing one is added.
        if (localVideoTrack != null) {
            removeLocalVideoTrackIfRequired(params)
        } else {
            addLocalVideoTrackIfRequired(params)
        }
        setRemoteOfferDescription(
            SessionDescription(SessionDescription.Type.OFFER, SdpUtils.addVideoLinesIfRequired(sdp)),
            isIncoming
        )
    }

    private fun createMediaStreamIfRequired(params: MediaParams?) {
        if (mediaStream != null) {
            return
        }
        Log.i("WEBRTC: create media stream")
        // Random UUIDs are used as stream and track labels so that recreated streams and tracks
        // never share a label.
        mediaStream = WebRtc.peerConnectionFactory.createLocalMediaStream(UUID.randomUUID().toString())
        WebRtc.peerConnectionFactory.createAudioTrack(UUID.randomUUID().toString(), WebRtc.audioSource)
            .also { audioTrack ->
                audioTrack.setEnabled(audioTrackEnabled)
                mediaStream!!.addTrack(audioTrack)
            }
        // With null params no video track is added here; handleOffer's own call to
        // addLocalVideoTrackIfRequired covers that case.
        params?.also { addLocalVideoTrackIfRequired(it) }
    }

    private fun setRemoteOfferDescription(offer: SessionDescription, isIncoming: Boolean) {
        try {
            // On failure the connection is replaced once and the offer retried; a second failure
            // propagates to the caller.
            peerConnection!!.setRemoteDescription(offer)
        } catch (error: Throwable) {
            Log.w("WEBRTC: Setting remote SDP failed. Recreate PeerConnection!")
            disposePeerConnection()
            // For incoming offers no replacement is built, so peerConnection stays null after a
            // failure.
            if (isIncoming) {
                return
            }
            createPeerConnection()
            peerConnection!!.setRemoteDescription(offer)
        }
    }

    fun createAnswer(params: MediaParams) {
        Log.i("WEBRTC: creating answer")
        val constraints = getSdpConstraints()
        // The answer side uses the same latch sizing as offers, so answering with sending video
        // waits for two relay candidates.
        gatheringIceCandidatesLatch = CountDownLatch(getLatchCount(params))
        val answer = peerConnection!!.createAnswer(constraints)
        val modified =
            SessionDescription(SessionDescription.Type.ANSWER, SdpUtils.addVideoLinesIfRequired(answer.description))
        peerConnection!!.setLocalDescription(modified)
    }

    private fun createPeerConnectionIfRequired() {
        if (peerConnection != null) {
            return
        }
        Log.w("WEBRTC: PeerConnection has not been created yet. Will create new one.")
        createPeerConnection()
    }

    private fun createPeerConnection() {
        // Callers must clear peerConnection first, either through createPeerConnectionIfRequired
        // or by calling disposePeerConnection.
        check(peerConnection == null) { "WEBRTC: PeerConnection already created" }
        Log.i("WEBRTC: create peer connection")
        peerConnection = WebRtc.peerConnectionFactory.createPeerConnection(
            WebRtc.getRtcConfiguration(),
            ConnectionObserver()
        )
        checkNotNull(peerConnection) { "WEBRTC: creating PeerConnection failed" }
        // The shared stream is attached to every new connection, so the same audio and video
        // tracks carry over across recreations.
        peerConnection!!.addStream(mediaStream)
    }

    fun makePauseOffer() {
        Log.i("WEBRTC: making pause offer")
        // Pause and resume always start on a new connection; the media stream, and with it the
        // tracks, is reused.
        disposePeerConnection()
        createPeerConnection()
        // Because params are passed, the latch is sized from them, while the constraints still ask
        // to receive both audio and video.
        createOffer(getSdpConstraints(), MediaParams(true, MediaDirection.RecvOnly))
    }

    fun makeResumeOffer() {
        Log.i("WEBRTC: making resume offer")
        disposePeerConnection()
        createPeerConnection()
        // No params are passed, so the latch needs only one relay candidate.
        createOffer(getSdpConstraints(audioEnabled = true, videoEnabled = true))
    }

    fun update(params: MediaParams, iceRestart: Boolean = false) {
        Log.d("WEBRTC: making update call offer. [iceRestart = $iceRestart]")
        val pc = peerConnection
        if (pc == null) {
            Log.e("WEBRTC: can't update PeerConnection as it is null")
            return
        }
        // An ICE restart after a BUNDLE remote description gets a brand-new connection; without a
        // restart, or with a non-BUNDLE remote, the current one is kept.
        if (iceRestart && pc.remoteDescription?.description?.let { SdpUtils.isBundle(it) } == true) {
            Log.w("WEBRTC: previsous remote SD was a BUNDLE. Recreate PeerConnection just in case.")
            disposePeerConnection()
            createPeerConnection()
        }
        if (localVideoTrack != null) {
            removeLocalVideoTrackIfRequired(params)
        } else {
            addLocalVideoTrackIfRequired(params)
        }
        // createOffer gets no params, so the latch count is 1 even when video is being sent;
        // OfferToReceiveVideo follows params.videoEnabled.
        createOffer(getSdpConstraints(audioEnabled = true, videoEnabled = params.videoEnabled, iceRestart = iceRestart))
    }

    fun getStats(): RTCStatsReport? {
        val latch = CountDownLatch(1)
        var stats: RTCStatsReport? = null
        // With no connection the callback never runs, so the caller waits the full 500 ms and gets
        // null; a slow report also yields null.
        peerConnection?.getStats { event ->
            stats = event
            latch.countDown()
        }
        latch.await(500, TimeUnit.MILLISECONDS)
        return stats
    }

    fun enableVideoTrack() {
        // Needed because addLocalVideoTrackIfRequired creates video tracks disabled.
        mediaStream?.videoTracks?.forEach { track -> track.setEnabled(true) }
    }

    fun enableAudioTrack(enable: Boolean) {
        // Only tracks currently in the stream are toggled; the stored flag covers tracks created
        // later.
        audioTrackEnabled = enable
        mediaStream?.audioTracks?.forEach { track -> track.setEnabled(audioTrackEnabled) }
    }

    fun dispose() {
        // Unlike disposePeerConnection, this disposes at once on the calling thread.
        // The shared stream is taken off first, so that this dispose does not dispose it while a
        // detached connection waiting on the executor still holds it; the executor disposes it last.
        val stream = mediaStream
        stream?.let { peerConnection?.removeStream(it) }
        peerConnection?.dispose()
        peerConnection = null
        mediaStream = null
        // These assignments run the setters, which detach the views and sentVideoSink from the old
        // tracks.
        localVideoTrack = null
        remoteVideoTrack = null
        stream?.let { disposeExecutor.submit { it.dispose() } }
        // Tasks already queued, including delayed connection disposals and the stream disposal,
        // still run; the executor accepts no new tasks after this.
        disposeExecutor.shutdown()
    }

    private fun disposePeerConnection() {
        disposePeerConnectionAsync()
    }

    private fun disposePeerConnectionAsync(shutdownExecutor: Boolean = false) {
        val peerConnection = this.peerConnection
        // The stream is read when the connection is detached, not when the task runs 4 s later.
        val stream = mediaStream
        // Clearing the field at once lets a new connection be created immediately, while the old
        // one is finished off in the background.
        this.peerConnection = null
        disposeExecutor.submit {
            try {
                // Delay before disposing the detached connection.
                TimeUnit.SECONDS.sleep(4)
                Log.w("WEBRTC: Disposing PeerConnection [$peerConnection]")
                // The stream is detached before disposal so the connection's dispose leaves the
                // shared stream intact for the next connection.
                if (stream != null && peerConnection != null) {
                    peerConnection.removeStream(stream)
                }
                peerConnection?.dispose()
                Log.w("WEBRTC: PeerConnection [$peerConnection] disposed!")
            } catch (t: Throwable) {
                Log.e(t, "WEBRTC: Disposing PeerConnection failed.")
            }
            if (shutdownExecutor) {
                disposeExecutor.shutdown()
            }
        }
    }

    private fun addLocalVideoTrackIfRequired(params: MediaParams?) {
        // Null params mean "add video"; otherwise video must be enabled and its direction must be
        // in SENDING_DIRECTIONS.
        if (params != null && (!params.videoEnabled || !SENDING_DIRECTIONS.contains(params.videoDirection))) {
            return
        }
        if (localVideoTrack != null) {
            return
        }
        Log.i("WEBRTC: add local video track")
        // Created disabled, so nothing is sent until enableVideoTrack; the setter attaches
        // localVideoView and sentVideoSink.
        localVideoTrack = WebRtc.peerConnectionFactory.createVideoTrack(UUID.randomUUID().toString(), WebRtc.videoSource)
            .also { it.setEnabled(false) }
        mediaStream!!.addTrack(localVideoTrack)
    }

    private fun removeLocalVideoTrackIfRequired(params: MediaParams?) {
        // Keeps the track exactly when addLocalVideoTrackIfRequired would add one with non-null
        // params; null params remove it.
        if (params?.videoEnabled == true && SENDING_DIRECTIONS.contains(params.videoDirection)) {
            return
        }
        if (localVideoTrack == null) {
            return
        }
        Log.i("WEBRTC: remove local video track")
        // The track is taken out of the stream before being disposed, and the camera is stopped
        // last, once nothing uses it.
        mediaStream!!.removeTrack(localVideoTrack)
        localVideoTrack!!.dispose()
        localVideoTrack = null
        WebRtc.stopVideoCamera()
    }

    /**
     * Every value is a string: update with videoEnabled false sends OfferToReceiveVideo "false",
     * and IceRestart is "true" only when requested. The remaining keys are fixed.
     */
    private fun getSdpConstraints(
        audioEnabled: Boolean = true,
        videoEnabled: Boolean = true,
        iceRestart: Boolean = false
    ): MediaConstraints {
        val constraints = MediaConstraints()
        constraints.mandatory.add(
            MediaConstraints.KeyValuePair("OfferToReceiveAudio", audioEnabled.toString())
        )
        constraints.mandatory.add(
            MediaConstraints.KeyValuePair("OfferToReceiveVideo", videoEnabled.toString())
        )
        constraints.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", iceRestart.toString()))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("googIPv6", "false"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("googCpuOveruseDetection", "false"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("googCpuLimitedResolution", "false"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("googBandwidthLimitedResolution", "false"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("voiceActivityDetection", "false"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("enableDtlsSrtp", "true"))
        constraints.mandatory.add(MediaConstraints.KeyValuePair("enableDscp", "false"))
        Log.i("WEBRTC: SDP constraints: $constraints")
        return constraints
    }

    private inner class ConnectionObserver : DefaultPeerConnectionObserver("WEBRTC") {

        override fun onIceCandidate(iceCandidate: IceCandidate) {
            super.onIceCandidate(iceCandidate)
            // Only relay candidates count, so the latch waits for relayed routes rather than host
            // or reflexive ones.
            if (SdpUtils.isRelayCandidate(iceCandidate)) {
                gatheringIceCandidatesLatch?.countDown()
            }
        }

        override fun onAddStream(stream: MediaStream) {
            super.onAddStream(stream)
            Log.i("WEBRTC: audioTracks: ${stream.audioTracks.size}")
            Log.i("WEBRTC: videoTracks: ${stream.videoTracks.size}")
            // A stream with no video tracks stores null, which detaches remoteVideoView from any
            // previous remote track.
            this@WebRtcCallController.remoteVideoTrack = stream.videoTracks.firstOrNull()
        }

        override fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>) {
            super.onAddTrack(receiver, mediaStreams)
            // The as? cast yields null for any track that is not a VideoTrack, and that null is
            // stored as well.
            remoteVideoTrack = receiver.track() as? VideoTrack
        }

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            super.onIceConnectionChange(newState)
            // The listener runs on whatever thread delivers the observer callback.
            connectionStateListener?.invoke(newState)
        }
    }
}
