/*
 * Wraps a Linphone Call so that media negotiation runs through a WebRTC peer connection held by a
 * WebRtcCallController, while signaling and most other operations go to the wrapped call. For each
 * signaling step (outgoing init, incoming offer, remote answer, pause, resume, update, accepted
 * update) the class gets a local session description from the controller, hands it to the core
 * with setLinhponeSdp and an Offer or Answer flag, and then calls the matching method on the
 * wrapped call. It keeps its own state field and reports some transitions to the core's listeners
 * itself, so getState can differ from the wrapped call's state. A controller must be attached
 * through setCallController before any method that reads controller, or an IllegalStateException
 * is thrown. Audio and video stats combine the wrapped call's stats with bandwidth computed from
 * successive WebRTC RTP snapshots.
 */
package com.belribex.cti.webrtc

import android.os.Handler
import android.os.Looper
import com.belribex.cti.App
import java.util.concurrent.atomic.AtomicReference
import org.linphone.LinphoneManager
import org.linphone.core.Address
import org.linphone.core.Call
import org.linphone.core.Call.Dir
import org.linphone.core.Call.State
import org.linphone.core.CallListener
import org.linphone.core.CallLog
import org.linphone.core.CallParams
import org.linphone.core.CallStats
import org.linphone.core.ChatRoom
import org.linphone.core.Conference
import org.linphone.core.Core
import org.linphone.core.ErrorInfo
import org.linphone.core.InfoMessage
import org.linphone.core.MediaDirection
import org.linphone.core.Player
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.StreamType
import org.linphone.oldmediastream.Log
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoSink

/**
 * Implements Call by delegating to call; core is the WebRtcCore whose listeners receive the state
 * changes fired from here.
 */
class WebRtcCall(private val core: WebRtcCore, val call: Call) : Call {
    // Native pointer of the wrapped linphone call, read via reflection
    private val nativePtrLazy = lazy {
        // getDeclaredField only sees fields declared on the runtime class of call, not inherited
        // ones, and throws NoSuchFieldException if there is none.
        val declaredField = call.javaClass.getDeclaredField("nativePtr")
        declaredField.isAccessible = true
        return@lazy declaredField.getLong(call)
    }

    @JvmField
    val nativePtr: Long = nativePtrLazy.value

    /**
     * Set from outside; while it is not Ok, the bandwidth figures in the stats are 0.0 and an ICE
     * failure does not schedule a restart.
     */
    var registrationState = RegistrationState.Ok
    /**
     * Backing field for controller; it can be set only once, through setCallController.
     */
    private var _controller: WebRtcCallController? = null
    private val controller: WebRtcCallController
        get() = _controller ?: throw IllegalStateException("WebRTC controller is not set")

    /**
     * Reads the controller's audio track flag, so it throws until a controller is set.
     */
    val micEnabled: Boolean
        get() = controller.audioTrackEnabled

    /**
     * Last remote SDP from an incoming offer, a remote update or an accepted answer;
     * getRemoteParams derives video settings from it and acceptUpdate requires it to be non-null.
     */
    private var remoteSdp: String? = null

    /**
     * When false, onOutgoingInit only records the video settings and the OutgoingInit state, and
     * sends no offer.
     */
    private var shouldHandleOutgoingInit = true
    /**
     * Makes a second acceptWithParams a no-op.
     */
    private var isAccepted = false
    /**
     * Set by terminateInternal and never cleared, so pause, resume and both update overloads
     * return early for the rest of the call.
     */
    private var isTerminating = false
    /**
     * True after an answer handled with earlyMedia set; the next remote answer consumes it and
     * clears it.
     */
    private var earlyMediaHandled = false

    /**
     * Only stored here; onRemoteAnswer reads it when deciding whether to start the camera.
     */
    private var cameraEnabled = true

    /**
     * Previous RTP snapshot per direction and media type, used as the baseline for bandwidth;
     * getAndSet swaps the baseline and returns the old one in one step.
     */
    private val prevInboundAudioPtr = AtomicReference<InboundRtp?>()
    private val prevInboundVideoPtr = AtomicReference<InboundRtp?>()
    private val prevOutboundAudioPtr = AtomicReference<OutboundRtp?>()
    private val prevOutboundVideoPtr = AtomicReference<OutboundRtp?>()

    /**
     * This wrapper's own view of the call state, returned by getState instead of the wrapped
     * call's state.
     */
    private var state = Call.State.Idle
    /**
     * Delayed re-INVITEs are posted here, so they run on the main thread.
     */
    private val uiThread = Handler(Looper.getMainLooper())

    /**
     * Local video settings reported by getCurrentParams in place of the wrapped call's values;
     * they start as enabled with RecvOnly and are overwritten by each signaling step.
     */
    private var localVideoEnabled = true
    private var localVideoDirection = MediaDirection.RecvOnly


    fun updateState(newState: Call.State) {
        // A paused call only leaves the paused state by resuming or ending
        if (state == Call.State.Paused) {
            when (newState) {
                Call.State.Resuming,
                Call.State.End,
                Call.State.Released -> {}
                else -> return
            }
        }

        // The non-null assertion throws NullPointerException when the wrapped call has no remote
        // address string.
        val remoteAddress = remoteAddressAsString!!
        // For remote addresses starting with this prefix the move from Connected to StreamsRunning
        // is ignored, so the state stays Connected; for example Connected plus StreamsRunning on
        // "sip:continuitycall-1" returns without a change.
        if (remoteAddress.startsWith("sip:continuitycall") && state == Call.State.Connected && newState == Call.State.StreamsRunning) {
            return
        }
        state = newState;
    }

    fun hasCallController(): Boolean {
        return _controller != null
    }

    /**
     * The ICE listener is installed on the controller before it is stored, and a second controller
     * is rejected.
     */
    fun setCallController(callController: WebRtcCallController) {
        if (_controller != null) {
            throw IllegalStateException("WebRtcCallController already set")
        }
        // Fires on every ICE connection state change, but only FAILED during StreamsRunning with
        // registration Ok schedules the restart; when the posted block runs, update checks state
        // and isTerminating again.
        callController.connectionStateListener = { iceConnectionState ->
            if (state == Call.State.StreamsRunning &&
                registrationState == RegistrationState.Ok &&
                iceConnectionState == PeerConnection.IceConnectionState.FAILED
            ) {
                // webrtc re-invite with ICE restart
                uiThread.postDelayed({
                    update(currentParams, true)
                }, 1000)
            }
        }
        _controller = callController;
    }

    /**
     * Both view setters go through controller and throw if no controller is set.
     */
    fun setLocalVideoView(sink: VideoSink?) {
        Log.i("WEBRTC: WebRtcCall.setLocalVideoView() [$this]")
        controller.localVideoView = sink
    }

    fun setRemoteVideoView(sink: VideoSink?) {
        Log.i("WEBRTC: WebRtcCall.setRemoteVideoView() [$this]")
        controller.remoteVideoView = sink
    }

    /**
     * params must be non-null here; the video settings and OutgoingInit state are recorded before
     * the guard, so they hold even when the offer is skipped.
     */
    fun onOutgoingInit() {
        Log.i("WEBRTC: WebRtcCall.handleOutgoingInit() [$this]")
        localVideoEnabled = params!!.videoEnabled()
        localVideoDirection = params!!.videoDirection
        state = Call.State.OutgoingInit
        if (!shouldHandleOutgoingInit) {
            Log.w("WEBRTC: Should not handle OutgoingInit.")
            return
        }

        // Listeners are told OutgoingProgress although this object's own state stays OutgoingInit.
        for (listener in core.getListeners()) {
            listener.onCallStateChanged(core, call, Call.State.OutgoingProgress, "Outgoing progress")
        }

        // The controller's local description goes to the core as the offer for the outgoing
        // INVITE.
        val sdp = controller.getLocalSessionDescription()
        core.setLinhponeSdp(sdp, LinphoneFlag.Offer)
    }

    /**
     * remoteSdp is stored before the offer is handed to the controller, so getRemoteParams
     * reflects the offer even if handling it fails.
     */
    fun onIncomingReceived(sdp: String, params: CallParams) {
        Log.i("WEBRTC: WebRtcCall.handleIncomingReceived() [$this]")
        remoteSdp = sdp
        localVideoEnabled = params.videoEnabled()
        localVideoDirection = params.videoDirection
        state = Call.State.IncomingReceived
        // On any Throwable the core gets an empty SDP with the Error flag and the call is declined
        // with NotAcceptable; the local state stays IncomingReceived.
        try {
            controller.handleOffer(sdp, MediaParams.fromCallParams(params), true)
        } catch (e: Throwable) {
            Log.e(e, "WEBRTC: [$this] creating answer failed! Terminate call")
            core.webrtcToLinphoneSdp("", LinphoneFlag.Error.intValue)
            decline(Reason.NotAcceptable)
        }
    }

    /**
     * Only records the offer and state; the answer is built later in acceptUpdate, which reads
     * remoteSdp.
     */
    fun onUpdatedByRemote(sdp: String) {
        Log.i("WEBRTC: WebRtcCall.updateRemoteSdp() [$this]")
        remoteSdp = sdp
        state = Call.State.UpdatedByRemote
    }

    fun onRemoteAnswer(sdp: String, earlyMedia: Boolean = false) {
        Log.i("WEBRTC: WebRtcCall.handleRemoteAnswer() [$this]")
        // An answer after early media whose SDP matches the stored one according to
        // SdpUtils.areEquals is dropped and the flag is cleared.
        if (earlyMediaHandled && SdpUtils.areEquals(remoteSdp, sdp)) {
            Log.w("WEBRTC: answer after EarlyMedia. The same SDP as previous. Discard this answer.")
            earlyMediaHandled = false
            return
        }
        // A differing answer after early media is not applied directly: an update with ICE restart
        // is posted 100 ms later, and remoteSdp keeps its old value.
        if (earlyMediaHandled) {
            Log.w("WEBRTC: answer after EarlyMedia. Will update call.")
            uiThread.postDelayed({
                update(currentParams, true)
            }, 100)
            earlyMediaHandled = false
            return
        }

        // Only a successful handleAnswer updates remoteSdp and the early-media flag; a false
        // result leaves both unchanged.
        if (tryHandleAnswer(sdp)) {
            remoteSdp = sdp
            earlyMediaHandled = earlyMedia
            // remoteParams is built from the SDP just stored, so this checks the new answer; video
            // starts only if the remote side can receive (video on, RecvOnly or SendRecv, audio
            // SendRecv), current params can send, and cameraEnabled is true.
            if (canReceiveVideo(remoteParams) && canSendVideo(currentParams) && cameraEnabled) {
                controller.enableVideoTrack()
                WebRtc.startVideoCamera(App.getInstance(), true)
            } else {
                // For example a remote video direction of SendOnly fails canReceiveVideo, so the
                // camera stops, the local direction becomes RecvOnly and localVideoEnabled becomes
                // true because the remote side can send.
                WebRtc.stopVideoCamera()
                localVideoDirection = MediaDirection.RecvOnly
                localVideoEnabled = canSendVideo(remoteParams)
            }
        }
    }

    /**
     * Sets End and notifies listeners without terminating the wrapped call or disposing the
     * controller.
     */
    fun onReferred() {
        state = Call.State.End
        for (listener in core.getListeners()) {
            listener.onCallStateChanged(core, call, State.End, "End")
        }
    }

    /**
     * Returns false after any exception, and terminates this call first.
     */
    private fun tryHandleAnswer(sdp: String): Boolean {
        return try {
            controller.handleAnswer(sdp)
        } catch (e: Throwable) {
            Log.e(e, "WEBRTC: could not handle remote answer! Terminate call.")
            terminateInternal()
            false
        }
    }

    /**
     * isTerminating is set before terminate, so later pause, resume and delayed updates are no-ops
     * even when terminate throws; the exception is logged and swallowed.
     */
    private fun terminateInternal() {
        try {
            isTerminating = true
            terminate()
        } catch (e: Throwable) {
            Log.e(e, "WEBRTC: could not terminate call")
        }
    }

    fun enableMic(enable: Boolean) {
        controller.enableAudioTrack(enable)
    }

    /**
     * Reads _controller directly, so it does nothing when no controller was set instead of
     * throwing.
     */
    fun dispose() {
        Log.i("WEBRTC: WebRtcCall.dispose() [$this]")
        _controller?.dispose()
    }

    override fun acceptWithParams(params: CallParams) {
        Log.i("WEBRTC: accept call [$this] with params $params")
        if (isAccepted) {
            Log.w("WEBRTC: call [$this] already accepted.")
            return
        }
        // Connected and then StreamsRunning are set and announced before the answer exists, so
        // listeners see StreamsRunning even if building the answer fails and the call is then
        // declined.
        isAccepted = true
        state = State.Connected
        for (listener in core.getListeners()) {
            listener.onCallStateChanged(core, call, State.Connected, "Connected")
        }
        state = State.StreamsRunning
        for (listener in core.getListeners()) {
            listener.onCallStateChanged(core, call, State.StreamsRunning, "StreamsRunning")
        }
        // Despite the name, these are the other calls not yet Pausing or Paused; each is paused so
        // that this call is the active one.
        val pausedCalls = core.calls
            .filter { it != this }
            .filter { it.state != State.Pausing && it.state != State.Paused }

        for (pausedCall in pausedCalls) {
            pausedCall.pause()
        }

        // The answer SDP is handed to the core before the wrapped call accepts; any failure
        // declines the call with TemporarilyUnavailable.
        try {
            controller.createAnswer(MediaParams.fromCallParams(params))
            val sdp = controller.getLocalSessionDescription()
            core.setLinhponeSdp(sdp, LinphoneFlag.Answer)
            call.acceptWithParams(params)

        } catch (e: Throwable) {
            Log.e(e, "Creating answer failed. Decline call")
            decline(Reason.TemporarilyUnavailable)
        }
    }

    override fun getCore(): Core {
        return core
    }

    /**
     * Returns null when the wrapped call has no current params; otherwise the video fields come
     * from localVideoEnabled and localVideoDirection.
     */
    override fun getCurrentParams(): CallParams? {
        return call.currentParams?.let { WebRtcCallParams(it, controller, localVideoEnabled, localVideoDirection) }
    }

    override fun getRemoteParams(): CallParams? {
        Log.i("WEBRTC: WebRtcCall->getRemoteParams()")
        // Video direction and enablement come from remoteSdp, not from the wrapped call; without a
        // remote SDP they are Invalid and false.
        val mediaDirection = remoteSdp?.let { SdpUtils.getMediaDirection(it, "video") } ?: MediaDirection.Invalid
        val isVideoEnabled = remoteSdp?.let { SdpUtils.isVideoEnabled(it) } ?: false
        return call.remoteParams?.let { WebRtcCallParams(it, controller, isVideoEnabled, mediaDirection) }
    }

    override fun getState(): State {
        return state
    }

    override fun pause() {
        if (isTerminating) {
            return
        }

        Log.i("WEBRTC: pause call [$this]")
        // State is set to Pausing here; moving on to Paused is left to updateState.
        state = State.Pausing
        // The controller's pause offer is rewritten by SdpUtils.makePauseSdp before going to the
        // core as an offer; a null description throws at the assertion.
        controller.makePauseOffer()
        val sdp = controller.getLocalSessionDescription()
        val pauseSdp = SessionDescription(
            SessionDescription.Type.OFFER,
            SdpUtils.makePauseSdp(sdp.description!!))

        core.setLinhponeSdp(pauseSdp, LinphoneFlag.Offer)
        call.pause()
    }

    override fun resume() {
        if (isTerminating) {
            return
        }
        Log.i("WEBRTC: resume call [$this]")
        state = State.Resuming
        // Every other call not already Pausing or Paused is paused before this one resumes, the
        // same filter as in acceptWithParams.
        core.calls
            .filter { it != this }
            .filter { it.state != State.Pausing && it.state != State.Paused }
            .forEach { it.pause() }

        controller.makeResumeOffer()
        val sdp = controller.getLocalSessionDescription()

        core.setLinhponeSdp(sdp, LinphoneFlag.Offer)
        call.resume()
    }

    /**
     * Overridden entry point; always updates without ICE restart.
     */
    override fun update(params: CallParams?) {
        update(params, false)
    }

    fun update(params: CallParams?, iceRestart: Boolean) {
        if (isTerminating) {
            return
        }
        // Only StreamsRunning and Updating allow an update; in any other state, such as Paused,
        // the call returns silently.
        if (state !in arrayOf(State.StreamsRunning, State.Updating)) {
            return
        }
        if (params == null) {
            Log.w("WEBRTC: call params is null, won't update the call")
            return
        }
        Log.i("WEBRTC: update call [$this] params $params")
        // The local video settings are recorded before the controller update so getCurrentParams
        // reports the new values during Updating.
        localVideoEnabled = params.videoEnabled()
        localVideoDirection = params.videoDirection
        state = State.Updating
        controller.update(MediaParams.fromCallParams(params), iceRestart)
        val sdp = controller.getLocalSessionDescription()
        core.setLinhponeSdp(sdp, LinphoneFlag.Offer)
        call.update(params)
    }

    private fun canSendVideo(params: CallParams?): Boolean {
        return params != null &&
                params.videoEnabled() &&
                params.videoDirection in arrayOf(MediaDirection.SendRecv, MediaDirection.SendOnly)
    }

    /**
     * Unlike canSendVideo this also requires audio SendRecv; for example video SendRecv with audio
     * RecvOnly gives false.
     */
    private fun canReceiveVideo(params: CallParams?): Boolean {
        return params != null &&
                params.videoEnabled() &&
                params.videoDirection in arrayOf(MediaDirection.RecvOnly, MediaDirection.SendRecv) &&
                params.audioDirection == MediaDirection.SendRecv
    }

    /**
     * remoteSdp must have been set by onUpdatedByRemote; its assertion sits inside the try, so a
     * null value ends in the error path like any other failure.
     */
    override fun acceptUpdate(params: CallParams) {
        Log.i("WEBRTC: accept update call [$this] params $params")
        this.localVideoEnabled = params.videoEnabled()
        this.localVideoDirection = params.videoDirection
        try {
            controller.handleOffer(remoteSdp!!, MediaParams.fromCallParams(params))
            controller.createAnswer(MediaParams.fromCallParams(params))
            val sdp = controller.getLocalSessionDescription()
            core.setLinhponeSdp(sdp, LinphoneFlag.Answer)
            call.acceptUpdate(params)

        } catch (e: Throwable) {
            // The core gets an empty SDP with the Error flag, then the call is terminated through
            // terminateInternal.
            Log.e(e, "WEBRTC: creating answer failed! Terminate call.")
            core.webrtcToLinphoneSdp("", LinphoneFlag.Error.intValue)
            terminateInternal()
        }
    }

    override fun cameraEnabled(): Boolean {
        return cameraEnabled
    }

    /**
     * Only stores the flag; it takes effect at the next handled remote answer.
     */
    override fun enableCamera(enable: Boolean) {
        Log.i("WEBRTC: enable camera: $enable")
        cameraEnabled = enable
    }

    /**
     * Audio and video stats are enriched with WebRTC figures; any other stream type wraps the
     * linphone stats unchanged.
     */
    override fun getStats(stream: StreamType): CallStats {
        val stats = call.getStats(stream)
        return when (stream) {
            StreamType.Audio -> getAudioStats(stats)
            StreamType.Video -> getVideoStats(stats)
            else -> WebRtcCallStats(stats)
        }
    }

    /**
     * Disposes the controller before the wrapped call terminates; unlike terminateInternal it does
     * not set isTerminating.
     */
    override fun terminate() {
        _controller?.dispose()
        call.terminate()
    }

    override fun toString(): String {
        return "${call.toString()}"
    }

    private fun getAudioStats(realCallStats: CallStats): WebRtcCallStats {
        // Without WebRTC stats the linphone stats are wrapped without bandwidth or loss figures.
        val stats = controller.getStats() ?: return WebRtcCallStats(realCallStats)
        val currentOutboundRtp = StatsUtils.getOutboundRtp(stats, "audio")
        val currentInboundRtp = StatsUtils.getInboundRtp(stats, "audio")

        // A snapshot with the same timestamp as the stored one keeps the stored baseline;
        // otherwise getAndSet stores the current one and returns the older one. For example stored
        // t=1000 and current t=2000 give baseline t=1000 and store t=2000, while a repeat at
        // t=2000 uses itself as baseline. On the first call the baseline is null.
        val prevOutboundRtp = if (currentOutboundRtp?.timestampUs == prevOutboundAudioPtr.get()?.timestampUs) {
            prevOutboundAudioPtr.get()
        } else {
            prevOutboundAudioPtr.getAndSet(currentOutboundRtp)
        }

        val prevInboundRtp = if (currentInboundRtp?.timestampUs == prevInboundAudioPtr.get()?.timestampUs) {
            prevInboundAudioPtr.get()
        } else {
            prevInboundAudioPtr.getAndSet(currentInboundRtp)
        }

        val uploadBandwidth = if (registrationState == RegistrationState.Ok) {
            StatsUtils.calculateUploadBandwidth(prevOutboundRtp, currentOutboundRtp)
        } else {
            0.0
        }
        val downloadBandwidth = if (registrationState == RegistrationState.Ok) {
            StatsUtils.calculateDownloadBandwidth(prevInboundRtp, currentInboundRtp)
        } else {
            0.0
        }
        // The loss rate uses only the current inbound snapshot, so it needs no baseline.
        val localLostRate = StatsUtils.calculateLocalLostRate(currentInboundRtp)

        return WebRtcCallStats(realCallStats, uploadBandwidth, downloadBandwidth, localLostRate)
    }

    /**
     * Same as getAudioStats but with the video baselines, so reading audio and video stats does
     * not disturb each other's baselines.
     */
    private fun getVideoStats(realCallStats: CallStats): WebRtcCallStats {
        val stats = controller.getStats() ?: return WebRtcCallStats(realCallStats)
        val currentOutboundRtp = StatsUtils.getOutboundRtp(stats, "video")
        val currentInboundRtp = StatsUtils.getInboundRtp(stats, "video")

        val prevOutboundRtp = if (currentOutboundRtp?.timestampUs == prevOutboundVideoPtr.get()?.timestampUs) {
            prevOutboundVideoPtr.get()
        } else {
            prevOutboundVideoPtr.getAndSet(currentOutboundRtp)
        }

        val prevInboundRtp = if (currentInboundRtp?.timestampUs == prevInboundVideoPtr.get()?.timestampUs) {
            prevInboundVideoPtr.get()
        } else {
            prevInboundVideoPtr.getAndSet(currentInboundRtp)
        }

        val uploadBandwidth = if (registrationState == RegistrationState.Ok) {
            StatsUtils.calculateUploadBandwidth(prevOutboundRtp, currentOutboundRtp)
        } else {
            0.0
        }
        val downloadBandwidth = if (registrationState == RegistrationState.Ok) {
            StatsUtils.calculateDownloadBandwidth(prevInboundRtp, currentInboundRtp)
        } else {
            0.0
        }
        val localLostRate = StatsUtils.calculateLocalLostRate(currentInboundRtp)

        return WebRtcCallStats(realCallStats, uploadBandwidth, downloadBandwidth, localLostRate)
    }

    /**
     * From here on every method forwards to the wrapped call; accept, unlike acceptWithParams,
     * builds no local answer and does not change this object's state.
     */
    override fun accept() {
        call.accept()
    }

    override fun acceptEarlyMedia() {
        call.acceptEarlyMedia()
    }

    override fun acceptEarlyMediaWithParams(params: CallParams?) {
        call.acceptEarlyMediaWithParams(params)
    }

    override fun addListener(listener: CallListener?) {
        call.addListener(listener)
    }

    override fun askedToAutoanswer() : Boolean {
        return call.askedToAutoanswer()
    }

    override fun cancelDtmfs() {
        call.cancelDtmfs()
    }

    /**
     * Also used by the answer failure paths; it only forwards and does not dispose the controller.
     */
    override fun decline(reason: Reason?) {
        call.decline(reason)
    }

    override fun declineWithErrorInfo(errorInfo: ErrorInfo?): Int {
        return call.declineWithErrorInfo(errorInfo)
    }

    override fun deferUpdate() {
        call.deferUpdate()
    }

    override fun echoCancellationEnabled(): Boolean {
        return call.echoCancellationEnabled()
    }

    override fun echoLimiterEnabled(): Boolean {
        return call.echoLimiterEnabled()
    }

    override fun enableEchoCancellation(enable: Boolean) {
        call.enableEchoCancellation(enable)
    }

    override fun enableEchoLimiter(enable: Boolean) {
        call.enableEchoLimiter(enable)
    }

    override fun getAuthenticationToken(): String? {
        return call.authenticationToken
    }

    override fun getAuthenticationTokenVerified(): Boolean {
        return call.authenticationTokenVerified
    }

    override fun getAverageQuality(): Float {
        return call.averageQuality
    }

    override fun getCallLog(): CallLog? {
        return call.callLog
    }

    override fun getChatRoom(): ChatRoom? {
        return call.chatRoom
    }

    override fun getConference(): Conference? {
        return call.conference
    }

    override fun getCurrentQuality(): Float {
        return call.currentQuality
    }

    override fun getDir(): Dir? {
        return call.dir
    }

    override fun getDiversionAddress(): Address? {
        return call.diversionAddress
    }

    override fun getDuration(): Int {
        return call.duration
    }

    override fun getErrorInfo(): ErrorInfo? {
        return call.errorInfo
    }

    override fun getMicrophoneVolumeGain(): Float {
        return call.microphoneVolumeGain
    }

    override fun getNativeVideoWindowId(): Any? {
        return call.nativeVideoWindowId
    }

    /**
     * Returns the wrapped call's params as they are, unlike getCurrentParams and getRemoteParams,
     * which wrap them with WebRTC video settings.
     */
    override fun getParams(): CallParams? {
        return call.params
    }

    override fun getPlayVolume(): Float {
        return call.playVolume
    }

    override fun getPlayer(): Player? {
        return call.player
    }

    override fun getReason(): Reason? {
        return call.reason
    }

    override fun getRecordVolume(): Float {
        return call.recordVolume
    }

    override fun getReferTo(): String? {
        return call.referTo
    }

    override fun getRemoteAddress(): Address? {
        return call.remoteAddress
    }

    override fun getRemoteAddressAsString(): String? {
        return call.remoteAddressAsString
    }

    override fun getRemoteContact(): String? {
        return call.remoteContact
    }

    override fun getRemoteUserAgent(): String? {
        return call.remoteUserAgent
    }

    override fun getReplacedCall(): Call? {
        return call.replacedCall
    }

    override fun getSpeakerVolumeGain(): Float {
        return call.speakerVolumeGain
    }

    override fun getStreamCount(): Int {
        return call.streamCount
    }

    override fun getToAddress(): Address? {
        return call.toAddress
    }

    override fun getToHeader(header: String?): String? {
        return call.getToHeader(header)
    }

    override fun getTransferState(): State? {
        return call.transferState
    }

    override fun getTransferTargetCall(): Call? {
        return call.transferTargetCall
    }

    override fun getTransfererCall(): Call? {
        return call.transfererCall
    }

    override fun getUserData(): Any? {
        return call.userData
    }

    override fun hasTransferPending(): Boolean {
        return call.hasTransferPending()
    }

    override fun mediaInProgress(): Boolean {
        return call.mediaInProgress()
    }

    override fun oglRender() {
        call.oglRender()
    }

    override fun redirect(url: String?) {
        call.redirect(url)
    }

    override fun removeListener(listener: CallListener?) {
        call.removeListener(listener)
    }

    override fun requestNotifyNextVideoFrameDecoded() {
        call.requestNotifyNextVideoFrameDecoded()
    }

    override fun sendDtmf(dtmf: Char) {
        call.sendDtmf(dtmf)
    }

    override fun sendDtmfs(dtmfs: String?) {
        call.sendDtmfs(dtmfs)
    }

    override fun sendInfoMessage(message: InfoMessage?) {
        call.sendInfoMessage(message)
    }

    override fun sendVfuRequest() {
        call.sendVfuRequest()
    }

    override fun setAuthenticationTokenVerified(verified: Boolean) {
        call.setAuthenticationTokenVerified(verified)
    }

    override fun setMicrophoneVolumeGain(gain: Float) {
        call.setMicrophoneVolumeGain(gain)
    }

    override fun setNativeVideoWindowId(id: Any?) {
        call.setNativeVideoWindowId(id)
    }

    override fun setParams(params: CallParams?) {
        call.setParams(params)
    }

    override fun setSpeakerVolumeGain(gain: Float) {
        call.setSpeakerVolumeGain(gain)
    }

    override fun setUserData(data: Any?) {
        call.setUserData(data)
    }

    override fun startRecording() {
        call.startRecording()
    }

    override fun stopRecording() {
        call.stopRecording()
    }

    override fun takePreviewSnapshot(path: String?) {
        call.takePreviewSnapshot(path)
    }

    override fun takeVideoSnapshot(path: String?) {
        call.takeVideoSnapshot(path)
    }

    /**
     * Unlike terminate, this does not dispose the controller.
     */
    override fun terminateWithErrorInfo(errorInfo: ErrorInfo?) {
        call.terminateWithErrorInfo(errorInfo)
    }

    /**
     * Transfers go straight to the wrapped call; no SDP is prepared by the controller.
     */
    override fun transfer(to: String?) {
        call.transfer(to)
    }

    override fun transferToAnother(target: Call?) {
        call.transferToAnother(target)
    }

    override fun zoom(factor: Float, cx: Float, cy: Float) {
        call.zoom(factor, cx, cy)
    }

}
