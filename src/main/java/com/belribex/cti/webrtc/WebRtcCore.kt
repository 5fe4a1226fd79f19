/*
 * Wraps a linphone Core and, when WebRtc.available() reports true, routes calls, media and video
 * views through WebRtcCall wrappers and WebRtcCallController instances instead of the core's own
 * media; otherwise nearly every method passes straight to the wrapped core. Each client
 * CoreListener is wrapped in a WebRtcCoreListener, and the wrapper is what gets registered with
 * the wrapped core. The first registered wrapper turns raw call events into WebRtcCall objects
 * stored in webRtcCalls, keyed by the underlying Call. Outgoing and referred calls get a
 * controller built before the core creates the call; it is parked in prebuiltCallController and
 * attached in onCallCreated. The two video views are shared by every tracked call and by every new
 * controller, and WebRtc is initialized in start() before the core starts.
 */
package com.belribex.cti.webrtc

import android.content.Context
import org.linphone.LinphonePreferences
import org.linphone.core.AVPFMode
import org.linphone.core.AccountCreator
import org.linphone.core.Address
import org.linphone.core.AuthInfo
import org.linphone.core.Call
import org.linphone.core.CallLog
import org.linphone.core.CallParams
import org.linphone.core.ChatRoom
import org.linphone.core.Conference
import org.linphone.core.ConferenceParams
import org.linphone.core.Config
import org.linphone.core.ConsolidatedPresence
import org.linphone.core.Content
import org.linphone.core.Core
import org.linphone.core.CoreListener
import org.linphone.core.Event
import org.linphone.core.Friend
import org.linphone.core.FriendList
import org.linphone.core.ImNotifPolicy
import org.linphone.core.InfoMessage
import org.linphone.core.LimeState
import org.linphone.core.LogCollectionState
import org.linphone.core.MagicSearch
import org.linphone.core.MediaDirection
import org.linphone.core.MediaEncryption
import org.linphone.core.NatPolicy
import org.linphone.core.PayloadType
import org.linphone.core.Player
import org.linphone.core.PresenceActivity
import org.linphone.core.PresenceBasicStatus
import org.linphone.core.PresenceModel
import org.linphone.core.PresenceNote
import org.linphone.core.PresencePerson
import org.linphone.core.PresenceService
import org.linphone.core.ProxyConfig
import org.linphone.core.Range
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.Transports
import org.linphone.core.Tunnel
import org.linphone.core.UpnpState
import org.linphone.core.VideoActivationPolicy
import org.linphone.core.VideoDefinition
import org.linphone.core.XmlRpcSession
import org.linphone.mediastream.Factory
import org.linphone.oldmediastream.Log
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer

/**
 * Implements Core itself so it can stand wherever a Core is expected. The constructor core is the
 * only object it delegates to, and context is used only for WebRtc.initialize.
 */
class WebRtcCore(
    private val context: Context,
    private val core: Core
) : Core {
    /**
     * Holds exactly one wrapper per client listener. mutableMapOf gives a LinkedHashMap, so
     * iteration follows insertion order and the first value is the oldest wrapper still
     * registered. isPrimary relies on this to pick the single wrapper that handles call events.
     */
    private val coreListeners = mutableMapOf<CoreListener, WebRtcCoreListener>()
    /**
     * The primary listener adds a wrapper here in onCallCreated, and release removes it on
     * Released. With WebRTC available, getCurrentCall and getCalls answer only from this map, so a
     * call is invisible to them before its creation event and after its release.
     */
    private val webRtcCalls = mutableMapOf<Call, WebRtcCall>()

    /**
     * Shared preview view, set or cleared by setNativePreviewWindowId. It is pushed to every
     * tracked call and passed to each controller built later, so a view set before a call starts
     * still reaches that call.
     */
    private var localVideoView: PreviewSurfaceView? = null
    /**
     * Shared remote view, managed by setNativeVideoWindowId in the same way as localVideoView.
     */
    private var remoteVideoView: SurfaceViewRenderer? = null

    // Controller prepared before the outgoing call exists; handed over to the call in onCallCreated.
    private var prebuiltCallController: WebRtcCallController? = null

    /**
     * Returns a live view of the map values in registration order, so later addListener or
     * removeListener calls show through it.
     */
    fun getListeners(): Collection<WebRtcCoreListener> = coreListeners.values

    /**
     * Strips loopback candidates from the WebRTC session description, then hands the result to the
     * core's webrtcToLinphoneSdp along with the flag's intValue.
     */
    fun setLinhponeSdp(sdp: SessionDescription, flag: LinphoneFlag) {
        val transformedSdp = SdpUtils.dropLoopbackCandidates(sdp.description)
        // The log shows the filtered text, which is exactly what the core receives.
        Log.d("WEBRTC: webrtcToLinphoneSdp with flag: $flag\n$transformedSdp")
        core.webrtcToLinphoneSdp(transformedSdp, flag.intValue)
    }

    /**
     * Records in LinphonePreferences whether WebRTC is available, and initializes WebRtc with the
     * context only when it is. Both branches write the flag before core.start(), so each start
     * rewrites it from the current check.
     */
    override fun start() {
        if (WebRtc.available()) {
            LinphonePreferences.setWebRtcEnabledCore(true)
            WebRtc.initialize(context)
        } else {
            LinphonePreferences.setWebRtcEnabledCore(false)
        }

        core.start()
    }

    /**
     * A null listener is ignored. With getOrPut, adding the same listener a second time reuses its
     * existing wrapper and keeps that wrapper's position in the map, so the primary choice does
     * not change. The core is given the wrapper, not the client listener.
     */
    override fun addListener(listener: CoreListener?) {
        Log.i("WEBRTC: Core->addListener($listener)")
        listener
            ?.let { coreListeners.getOrPut(it) { WebRtcCoreListener(it) } }
            ?.let { core.addListener(it) }
    }

    /**
     * Removes the wrapper from the map and unregisters it from the core. If the removed wrapper
     * was first in the map, the next one becomes primary for later call events. For a listener
     * that was never added, remove returns null, and core.removeListener receives that null.
     */
    override fun removeListener(listener: CoreListener?) {
        Log.i("WEBRTC: Core->removeListener($listener)")
        listener
            ?.let { core.removeListener(coreListeners.remove(it)) }
    }

    /**
     * Without WebRTC this is the core's own call. With it, the core's current call is translated
     * into its wrapper. The result is null when the core has no current call or when no wrapper
     * exists for it yet, such as before the primary listener's onCallCreated.
     */
    override fun getCurrentCall(): Call? {
        if (!WebRtc.available()) return core.currentCall

        return core.currentCall?.let { webRtcCalls[it] }
    }

    /**
     * Lists the wrappers rather than core.calls, in the order they were created. A call stays in
     * this list from onCallCreated until its Released state.
     */
    override fun getCalls(): Array<Call> {
        if (!WebRtc.available()) return core.calls

        return webRtcCalls.values.toTypedArray<Call>()
    }

    /**
     * With WebRTC, a call that reports currentParams gets those params back directly instead of
     * new ones from the core. A null call, or a call whose currentParams is null, falls back to
     * core.createCallParams(call).
     */
    override fun createCallParams(call: Call?): CallParams? {
        if (!WebRtc.available()) return core.createCallParams(call)

        Log.i("WEBRTC: Core->createCallParams($call)")

        return call?.currentParams ?: core.createCallParams(call)
    }

    /**
     * Builds the WebRTC offer before the SIP invite. The controller gets the current views and an
     * offer made from the caller's params, and is then parked so that the primary listener's
     * onCallCreated attaches it to the new call. The two custom headers are added to the caller's
     * own params object before core.inviteAddressWithParams is called.
     */
    override fun inviteAddressWithParams(address: Address, params: CallParams): Call {
        if (!WebRtc.available()) return core.inviteAddressWithParams(address, params)

        Log.i("WEBRTC: Core->inviteAddressWithParams($address, $params)")

        // Puts an active call on hold first. Example: a current call in StreamsRunning is paused,
        // while one already Paused or Pausing is left alone. With no current call the state is
        // null, the check passes, and the null-aware pause call does nothing.
        val currentState = getCurrentCall()?.state
        if (currentState != Call.State.Paused && currentState != Call.State.Pausing) {
            getCurrentCall()?.pause()
        }

        // The controller is built here, not in handleOutgoingInit, so the offer reflects the
        // caller's params. Outgoing calls started through invite, inviteAddress or
        // inviteWithParams skip this step and get the default offer built in handleOutgoingInit.
        val controller = WebRtcCallController(localVideoView,remoteVideoView)
        val mediaParams = MediaParams.fromCallParams(params)
        controller.makeOffer(mediaParams)
        prebuiltCallController = controller

        params.addCustomHeader("X-Use-WebRTC", "yes")
        params.addCustomHeader("X-Disable-DirectRTP", "yes")

        return core.inviteAddressWithParams(address, params)
    }

    /**
     * With WebRTC, the call must be a WebRtcCall, as returned by getCurrentCall, getCalls or
     * forwarded state events; a raw core Call makes the cast throw ClassCastException. updateCall
     * and acceptCallUpdate have the same precondition.
     */
    override fun acceptCallWithParams(call: Call, params: CallParams) {
        if (!WebRtc.available()) core.acceptCallWithParams(call, params) else {
            Log.i("WEBRTC: Core->acceptCallWithParams($call, $params)")
            (call as WebRtcCall).acceptWithParams(params)
        }
    }

    override fun updateCall(call: Call, params: CallParams?) {
        if (!WebRtc.available()) core.updateCall(call, params) else {
            Log.i("WEBRTC: Core->updateCall($call, $params)")
            (call as WebRtcCall).update(params)
        }
    }

    /**
     * Like acceptCallWithParams, this bypasses the core entirely when WebRTC is available and
     * leaves the answer to the WebRtcCall.
     */
    override fun acceptCallUpdate(call: Call, params: CallParams) {
        if (!WebRtc.available()) core.acceptCallUpdate(call, params) else {
            Log.i("WEBRTC: Core->acceptCallUpdate($call, $params)")
            (call as WebRtcCall).acceptUpdate(params)
        }
    }

    /**
     * Without WebRTC the window goes to the core. With WebRTC, the window is kept locally and
     * shared with every call. Passing the view that is already held returns at once, so that view
     * is not initialized a second time.
     */
    override fun setNativePreviewWindowId(videoWindow: Any?) {
        if (!WebRtc.available()) return core.setNativePreviewWindowId(videoWindow)

        Log.i("WEBRTC: Core->setNativePreviewWindowId($videoWindow)")

        if (localVideoView == videoWindow) return

        Log.i("WEBRTC: preview view set: $videoWindow")
        // Null first detaches the preview from every call, so no call keeps drawing to a released
        // view. The view is then released and the field cleared, so later controllers start
        // without a preview.
        if (videoWindow == null) {
            webRtcCalls.values.forEach { it.setLocalVideoView(null) }
            localVideoView?.release()
            localVideoView = null
            return
        }

        // Only a PreviewSurfaceView is accepted. Any other object is logged and ignored, and the
        // previous preview stays in place.
        val videoView = videoWindow as? PreviewSurfaceView?
        videoView ?: run {
            Log.e("WEBRTC: PreviewWindowId is not PreviewSurfaceView!")
            return
        }
        // The view is initialized with the shared EGL context from WebRtc before any call receives
        // it. This needs WebRtc to be initialized, which start() does when WebRTC is available.
        videoView.init(WebRtc.eglBase.eglBaseContext)

        localVideoView = videoView
        webRtcCalls.values.forEach { it.setLocalVideoView(videoView) }
    }

    /**
     * Follows the same scheme as setNativePreviewWindowId, but for the remote view: an equal view
     * returns early, null detaches and releases the current view, and only a SurfaceViewRenderer
     * is accepted.
     */
    override fun setNativeVideoWindowId(videoWindow: Any?) {
        if (!WebRtc.available()) return core.setNativeVideoWindowId(videoWindow)

        Log.i("WEBRTC: Core->setNativeVideoWindowId($videoWindow)")

        if (remoteVideoView == videoWindow ) return

        Log.i("WEBRTC: remote video view set: $videoWindow")
        if (videoWindow == null) {
            webRtcCalls.values.forEach { it.setRemoteVideoView(null) }
            remoteVideoView?.release()
            remoteVideoView = null
            return
        }

        val videoView = videoWindow as? SurfaceViewRenderer

        videoView ?: run {
            Log.e("WEBRTC: VideoViewId is not SurfaceViewRenderer!")
            return
        }

        // SurfaceViewRenderer.init takes the shared EGL context and a renderer-events callback.
        // Passing null means no frame or resolution events are delivered.
        videoView.init(WebRtc.eglBase.eglBaseContext, null)
        remoteVideoView = videoView

        webRtcCalls.values.forEach { it.setRemoteVideoView(videoView) }
    }

    /**
     * With WebRTC, the mute state is set on every tracked call, whether held or not. The core's
     * own mic setting is not touched.
     */
    override fun enableMic(enable: Boolean) {
        if (!WebRtc.available()) return core.enableMic(enable)

        Log.i("WEBRTC: Core->enableMic($enable)")

        webRtcCalls.values.forEach { it.enableMic(enable)  }
    }

    /**
     * Reports the current wrapper's mic state, and answers true when there is no current wrapper.
     */
    override fun micEnabled(): Boolean {
        if (!WebRtc.available()) return core.micEnabled()

        Log.i("WEBRTC: Core->micEnabled()")

        return (getCurrentCall() as? WebRtcCall)?.micEnabled ?: true
    }

    /**
     * Pauses each tracked call that is neither Pausing nor Paused, so a call already on its way to
     * hold does not get a second pause. Example: with calls in StreamsRunning, Pausing and Paused,
     * only one pause() is made.
     */
    override fun pauseAllCalls() {
        if (!WebRtc.available()) return core.pauseAllCalls()

        Log.i("WEBRTC: Core->pauseAllCalls()")

        webRtcCalls
            .values
            .filter { it.state != Call.State.Pausing }
            .filter { it.state != Call.State.Paused }
            .forEach { call -> call.pause() }
    }

    /**
     * Disposes WebRtc and initializes it again with the same context start() uses, then passes the
     * flag on to the core.
     */
    override fun enableEchoCancellation(enable: Boolean) {
        if (!WebRtc.available()) return core.enableEchoCancellation(enable)

        Log.i("WEBRTC: Core->enableEchoCancellation($enable)")

        WebRtc.dispose()
        WebRtc.initialize(context)

        core.enableEchoCancellation(enable)
    }

    /**
     * These deprecated accept operations go straight to the wrapped core with whatever Call they
     * receive, whether or not WebRTC is available, so they never pass through WebRtcCall.
     */
    @Deprecated("Deprecated in Java")
    override fun acceptCall(call: Call?) = core.acceptCall(call)

    @Deprecated("Deprecated in Java")
    override fun acceptEarlyMedia(call: Call?) = core.acceptEarlyMedia(call)

    @Deprecated("Deprecated in Java")
    override fun acceptEarlyMediaWithParams(call: Call?, params: CallParams?) = core.acceptEarlyMediaWithParams(call, params)

    /**
     * From here to the listener class, every member passes straight to the wrapped core with no
     * WebRTC check. Objects they return are the core's own, not entries from webRtcCalls.
     */
    override fun adaptiveRateControlEnabled(): Boolean = core.adaptiveRateControlEnabled()

    override fun addAllToConference() = core.addAllToConference()

    override fun addAuthInfo(info: AuthInfo?) = core.addAuthInfo(info)

    @Deprecated("Deprecated in Java")
    override fun addFriend(lf: Friend?) = core.addFriend(lf)

    override fun addFriendList(list: FriendList?) = core.addFriendList(list)

    override fun addProxyConfig(config: ProxyConfig?) = core.addProxyConfig(config)

    override fun addSupportedTag(tag: String?) = core.addSupportedTag(tag)

    /**
     * Forwards whatever Call it receives to the core unchanged, including a WebRtcCall wrapper.
     * Nothing in the conference operations updates webRtcCalls.
     */
    override fun addToConference(call: Call?) = core.addToConference(call)

    override fun audioAdaptiveJittcompEnabled(): Boolean = core.audioAdaptiveJittcompEnabled()

    override fun audioMulticastEnabled(): Boolean = core.audioMulticastEnabled()

    override fun audioStreamIsAlive(streamType: Int, groupId: Int): Boolean = core.audioStreamIsAlive(streamType, groupId)

    override fun audioStreamStartBroadcastListen(streamType: Int, listen: Boolean): Int = core.audioStreamStartBroadcastListen(streamType, listen)

    override fun audioStreamStop(streamType: Int) = core.audioStreamStop(streamType)

    override fun chatEnabled(): Boolean = core.chatEnabled()

    override fun checkForUpdate(version: String?) = core.checkForUpdate(version)

    override fun clearAllAuthInfo() = core.clearAllAuthInfo()

    override fun clearCallLogs() = core.clearCallLogs()

    override fun clearProxyConfig() = core.clearProxyConfig()

    override fun compressLogCollection(): String? = core.compressLogCollection()

    override fun conferenceServerEnabled(): Boolean = core.conferenceServerEnabled()

    override fun createAccountCreator(xmlrpcUrl: String?): AccountCreator? = core.createAccountCreator(xmlrpcUrl)

    override fun createAddress(address: String?): Address? = core.createAddress(address)

    override fun createAudioStream(streamType: Int, groupId: Int, streamName: String?): Int = core.createAudioStream(streamType, groupId, streamName)

    override fun createAuthInfo(
        username: String?,
        userid: String?,
        passwd: String?,
        ha1: String?,
        realm: String?,
        domain: String?
    ): AuthInfo? = core.createAuthInfo(username, userid, passwd, ha1, realm, domain)

    override fun createCallLog(
        from: Address?,
        to: Address?,
        dir: Call.Dir?,
        duration: Int,
        start_time: Long,
        connected_time: Long,
        status: Call.Status?,
        video_enabled: Boolean,
        quality: Float
    ): CallLog? = core.createCallLog(from, to, dir, duration, start_time, connected_time, status, video_enabled, quality)

    override fun createClientGroupChatRoom(subject: String?, fallback: Boolean): ChatRoom? = core.createClientGroupChatRoom(subject, fallback)

    override fun createConferenceParams(): ConferenceParams? = core.createConferenceParams()

    override fun createConferenceWithParams(params: ConferenceParams?): Conference? = core.createConferenceWithParams(params)

    override fun createConfig(path: String?): Config? = core.createConfig(path)

    override fun createContent(): Content? = core.createContent()

    override fun createFriend(): Friend? = core.createFriend()

    override fun createFriendList(): FriendList? = core.createFriendList()

    override fun createFriendWithAddress(address: String?): Friend? = core.createFriendWithAddress(address)

    override fun createInfoMessage(): InfoMessage? = core.createInfoMessage()

    override fun createLocalPlayer(soundCardName: String?, videoDisplayName: String?, windowId: Any?): Player? = core.createLocalPlayer(soundCardName, videoDisplayName, windowId)

    override fun createMagicSearch(): MagicSearch? = core.createMagicSearch()

    override fun createNatPolicy(): NatPolicy? = core.createNatPolicy()

    override fun createNatPolicyFromConfig(ref: String?): NatPolicy? = core.createNatPolicyFromConfig(ref)

    override fun createNotify(to: Address?, eventname: String?): Event? = core.createNotify(to, eventname)

    override fun createOneShotPublish(resource: Address?, event: String?): Event? = core.createOneShotPublish(resource, event)

    override fun createPresenceActivity(acttype: PresenceActivity.Type?, description: String?): PresenceActivity? = core.createPresenceActivity(acttype, description)

    override fun createPresenceModel(): PresenceModel? = core.createPresenceModel()

    override fun createPresenceModelWithActivity(acttype: PresenceActivity.Type?, description: String?): PresenceModel? = core.createPresenceModelWithActivity(acttype, description)

    override fun createPresenceModelWithActivityAndNote(
        acttype: PresenceActivity.Type?,
        description: String?,
        note: String?,
        lang: String?
    ): PresenceModel? = core.createPresenceModelWithActivityAndNote(acttype, description, note, lang)

    override fun createPresenceNote(content: String?, lang: String?): PresenceNote? = core.createPresenceNote(content, lang)

    override fun createPresencePerson(id: String?): PresencePerson? = core.createPresencePerson(id)

    override fun createPresenceService(id: String?, status: PresenceBasicStatus?, contact: String?): PresenceService? = core.createPresenceService(id, status, contact)

    override fun createProxyConfig(): ProxyConfig? = core.createProxyConfig()

    override fun createPublish(resource: Address?, event: String?, expires: Int): Event? = core.createPublish(resource, event, expires)

    override fun createSubscribe(resource: Address?, event: String?, expires: Int): Event? = core.createSubscribe(resource, event, expires)

    override fun createXmlRpcSession(url: String?): XmlRpcSession? = core.createXmlRpcSession(url)

    @Deprecated("Deprecated in Java")
    override fun declineCall(call: Call?, reason: Reason?) = core.declineCall(call, reason)

    @Deprecated("Deprecated in Java")
    override fun deferCallUpdate(call: Call?) = core.deferCallUpdate(call)

    override fun deleteChatRoom(cr: ChatRoom?) = core.deleteChatRoom(cr)

    override fun disableChat(denyReason: Reason?) = core.disableChat(denyReason)

    override fun dnsSearchEnabled(): Boolean = core.dnsSearchEnabled()

    override fun dnsSrvEnabled(): Boolean = core.dnsSrvEnabled()

    override fun echoCancellationEnabled(): Boolean = core.echoCancellationEnabled()

    override fun echoLimiterEnabled(): Boolean = core.echoLimiterEnabled()

    override fun enableAdaptiveRateControl(enable: Boolean) = core.enableAdaptiveRateControl(enable)

    override fun enableAudioAdaptiveJittcomp(enable: Boolean) = core.enableAudioAdaptiveJittcomp(enable)

    override fun enableAudioMulticast(yesno: Boolean) = core.enableAudioMulticast(yesno)

    override fun enableChat() = core.enableChat()

    override fun enableConferenceServer(yesno: Boolean) = core.enableConferenceServer(yesno)

    override fun enableDnsSearch(enable: Boolean) = core.enableDnsSearch(enable)

    override fun enableDnsSrv(enable: Boolean) = core.enableDnsSrv(enable)

    override fun enableEchoLimiter(value: Boolean) = core.enableEchoLimiter(value)

    override fun enableIpv6(enable: Boolean) = core.enableIpv6(enable)

    override fun enableKeepAlive(enable: Boolean) = core.enableKeepAlive(enable)

    override fun enableLime(enable: LimeState?) = core.enableLime(enable)

    override fun enableLogCollection(state: LogCollectionState?) = core.enableLogCollection(state)

    override fun enableQrcodeVideoPreview(enable: Boolean) = core.enableQrcodeVideoPreview(enable)

    override fun enableSdp200Ack(enable: Boolean) = core.enableSdp200Ack(enable)

    override fun enableSelfView(value: Boolean) = core.enableSelfView(value)

    override fun enableVideoAdaptiveJittcomp(enable: Boolean) = core.enableVideoAdaptiveJittcomp(enable)

    /**
     * The video capture, display and preview flags are set on the core only. The WebRTC views are
     * handled by setNativePreviewWindowId and setNativeVideoWindowId instead.
     */
    override fun enableVideoCapture(enable: Boolean) = core.enableVideoCapture(enable)

    override fun enableVideoDisplay(enable: Boolean) = core.enableVideoDisplay(enable)

    override fun enableVideoMulticast(yesno: Boolean) = core.enableVideoMulticast(yesno)

    override fun enableVideoPreview(enable: Boolean) = core.enableVideoPreview(enable)

    override fun enableVideoSourceReuse(enable: Boolean) = core.enableVideoSourceReuse(enable)

    override fun enterBackground() = core.enterBackground()

    override fun enterConference() = core.enterConference()

    override fun enterForeground() = core.enterForeground()

    override fun fileFormatSupported(format: String?): Boolean = core.fileFormatSupported(format)

    override fun findAuthInfo(realm: String?, username: String?, domain: String?): AuthInfo? = core.findAuthInfo(realm, username, domain)

    /**
     * Returns the core's own Call. A caller that needs the WebRTC path of acceptCallWithParams or
     * updateCall must use the matching wrapper, for example from getCalls.
     */
    override fun findCallFromUri(uri: String?): Call? = core.findCallFromUri(uri)

    override fun findCallLogFromCallId(callId: String?): CallLog? = core.findCallLogFromCallId(callId)

    override fun findChatRoom(peerAddress: Address?, localAddress: Address?): ChatRoom? = core.findChatRoom(peerAddress, localAddress)

    override fun findContactsByChar(searchAddress: String?, ignoreShared: Boolean): Array<Address> = core.findContactsByChar(searchAddress, ignoreShared)

    override fun findFriend(address: Address?): Friend? = core.findFriend(address)

    override fun findOneToOneChatRoom(localAddress: Address?, participantAddress: Address?): ChatRoom? = core.findOneToOneChatRoom(localAddress, participantAddress)

    override fun getAdaptiveRateAlgorithm(): String? = core.adaptiveRateAlgorithm

    override fun getAudioDscp(): Int = core.audioDscp

    override fun getAudioJittcomp(): Int = core.audioJittcomp

    override fun getAudioMulticastAddr(): String? = core.audioMulticastAddr

    override fun getAudioMulticastTtl(): Int = core.audioMulticastTtl

    override fun getAudioPayloadTypes(): Array<PayloadType> = core.audioPayloadTypes

    override fun getAudioPort(): Int = core.audioPort

    override fun getAudioPortsRange(): Range? = core.audioPortsRange

    override fun getAuthInfoList(): Array<AuthInfo> = core.authInfoList

    override fun getAvpfMode(): AVPFMode? = core.avpfMode

    override fun getAvpfRrInterval(): Int = core.avpfRrInterval

    override fun getCallByRemoteAddress(address: String?): Call? = core.getCallByRemoteAddress(address)

    override fun getCallByRemoteAddress2(address: Address?): Call? = core.getCallByRemoteAddress2(address)

    override fun getCallHistoryForAddress(addr: Address?): Array<CallLog> = core.getCallHistoryForAddress(addr)

    override fun getCallLogs(): Array<CallLog> = core.callLogs

    override fun getCallLogsDatabasePath(): String? = core.callLogsDatabasePath

    /**
     * Counted by the core. With WebRTC, getCalls lists only wrappers that have been created and
     * not yet released, so the two counts are kept separately.
     */
    override fun getCallsNb(): Int = core.callsNb

    override fun getCameraSensorRotation(): Int = core.cameraSensorRotation

    override fun getCaptureDevice(): String? = core.captureDevice

    @Deprecated("Deprecated in Java")
    override fun getChatDatabasePath(): String? = core.chatDatabasePath

    override fun getChatRoom(remoteAddress: Address?): ChatRoom? = core.getChatRoom(remoteAddress)

    override fun getChatRoomFromUri(to: String?): ChatRoom? = core.getChatRoomFromUri(to)

    override fun getChatRooms(): Array<ChatRoom> = core.chatRooms

    override fun getConference(): Conference? = core.conference

    override fun getConferenceLocalInputVolume(): Float = core.conferenceLocalInputVolume

    override fun getConferenceSize(): Int = core.conferenceSize

    override fun getConfig(): Config? = core.config

    override fun getConsolidatedPresence(): ConsolidatedPresence? = core.consolidatedPresence

    /**
     * Reports the core's own WebRTC setting, which setCoreWebrtc changes. This class never reads
     * it; every branch here checks WebRtc.available() instead.
     */
    override fun getCoreWebrtc(): Int = core.coreWebrtc

    /**
     * Answered by the core even with WebRTC, whereas getCurrentCall returns the wrapper.
     */
    override fun getCurrentCallRemoteAddress(): Address? = core.currentCallRemoteAddress

    override fun getCurrentPreviewVideoDefinition(): VideoDefinition? = core.currentPreviewVideoDefinition

    override fun getDefaultFriendList(): FriendList? = core.defaultFriendList

    override fun getDefaultProxyConfig(): ProxyConfig? = core.defaultProxyConfig

    override fun getDelayedTimeout(): Int = core.delayedTimeout

    override fun getDeviceRotation(): Int = core.deviceRotation

    override fun getDnsSetByApp(): Boolean = core.dnsSetByApp

    override fun getDownloadBandwidth(): Int = core.downloadBandwidth

    override fun getDownloadPtime(): Int = core.downloadPtime

    override fun getEchoCancellerFilterName(): String? = core.echoCancellerFilterName

    override fun getFileTransferServer(): String? = core.fileTransferServer

    override fun getFriendByRefKey(refkey: String?): Friend? = core.getFriendByRefKey(refkey)

    override fun getFriendListByName(name: String?): FriendList? = core.getFriendListByName(name)

    override fun getFriendsDatabasePath(): String? = core.friendsDatabasePath

    override fun getFriendsLists(): Array<FriendList> = core.friendsLists

    override fun getGuessHostname(): Boolean = core.guessHostname

    override fun getHttpProxyHost(): String? = core.httpProxyHost

    override fun getHttpProxyPort(): Int = core.httpProxyPort

    override fun getIdentity(): String? = core.identity

    override fun getImNotifPolicy(): ImNotifPolicy? = core.imNotifPolicy

    override fun getInCallTimeout(): Int = core.inCallTimeout

    override fun getIncTimeout(): Int = core.incTimeout

    override fun getLastOutgoingCallLog(): CallLog? = core.lastOutgoingCallLog

    override fun getLinphoneSpecs(): String? = core.linphoneSpecs

    override fun getLogCollectionMaxFileSize(): Int = core.logCollectionMaxFileSize

    override fun getLogCollectionPath(): String? = core.logCollectionPath

    override fun getLogCollectionPrefix(): String? = core.logCollectionPrefix

    override fun getLogCollectionUploadServerUrl(): String? = core.logCollectionUploadServerUrl

    @Deprecated("Deprecated in Java")
    override fun getLogLevelMask(): Int = core.logLevelMask

    override fun getMaxCalls(): Int = core.maxCalls

    override fun getMediaEncryption(): MediaEncryption? = core.mediaEncryption

    override fun getMediastreamerFactory(): Factory? = core.mediastreamerFactory

    override fun getMicGainDb(): Float = core.micGainDb

    override fun getMissedCallsCount(): Int = core.missedCallsCount

    override fun getMtu(): Int = core.mtu

    override fun getNatAddress(): String? = core.natAddress

    override fun getNatPolicy(): NatPolicy? = core.natPolicy

    /**
     * Returns the core's stored window id, not the localVideoView that setNativePreviewWindowId
     * keeps on the WebRTC path. getNativeVideoWindowId below does the same for the remote view.
     */
    override fun getNativePreviewWindowId() = core.getNativePreviewWindowId()

    override fun getNativeVideoWindowId() = core.getNativeVideoWindowId()

    override fun getNortpTimeout(): Int = core.nortpTimeout

    override fun getPayloadType(type: String?, rate: Int, channels: Int): PayloadType? = core.getPayloadType(type, rate, channels)

    override fun getPlayFile(): String? = core.playFile

    override fun getPlaybackDevice(): String? = core.playbackDevice

    override fun getPlaybackGainDb(): Float = core.playbackGainDb

    override fun getPreferredFramerate(): Float = core.preferredFramerate

    override fun getPreferredVideoDefinition(): VideoDefinition? = core.preferredVideoDefinition

    override fun getPresenceModel(): PresenceModel? = core.presenceModel

    override fun getPreviewVideoDefinition(): VideoDefinition? = core.previewVideoDefinition

    override fun getPrimaryContact(): String? = core.primaryContact

    override fun getPrimaryContactParsed(): Address? = core.primaryContactParsed

    override fun getProvisioningUri(): String? = core.provisioningUri

    override fun getProxyConfigList(): Array<ProxyConfig> = core.proxyConfigList

    override fun getRecordFile(): String? = core.recordFile

    override fun getRemoteRingbackTone(): String? = core.remoteRingbackTone

    override fun getRing(): String? = core.ring

    override fun getRingDuringIncomingEarlyMedia(): Boolean = core.ringDuringIncomingEarlyMedia

    override fun getRingback(): String? = core.ringback

    override fun getRingerDevice(): String? = core.ringerDevice

    override fun getRootCa(): String? = core.rootCa

    override fun getSipDscp(): Int = core.sipDscp

    override fun getSipTransportTimeout(): Int = core.sipTransportTimeout

    override fun getSoundDevicesList(): Array<String> = core.soundDevicesList

    override fun getStaticPicture(): String? = core.staticPicture

    override fun getStaticPictureFps(): Float = core.staticPictureFps

    override fun getStunServer(): String? = core.stunServer

    override fun getSupportedFileFormatsList(): Array<String> = core.supportedFileFormatsList

    override fun getTextPayloadTypes(): Array<PayloadType> = core.textPayloadTypes

    override fun getTextPort(): Int = core.textPort

    override fun getTextPortsRange(): Range? = core.textPortsRange

    override fun getTlsCert(): String? = core.tlsCert

    override fun getTlsCertPath(): String? = core.tlsCertPath

    override fun getTlsKey(): String? = core.tlsKey

    override fun getTlsKeyPath(): String? = core.tlsKeyPath

    override fun getTransports(): Transports? = core.transports

    override fun getTransportsUsed(): Transports? = core.transportsUsed

    override fun getTunnel(): Tunnel? = core.tunnel

    override fun getUploadBandwidth(): Int = core.uploadBandwidth

    override fun getUploadPtime(): Int = core.uploadPtime

    override fun getUpnpExternalIpaddress(): String? = core.upnpExternalIpaddress

    override fun getUpnpState(): UpnpState? = core.upnpState

    override fun getUseFiles(): Boolean = core.useFiles

    override fun getUseInfoForDtmf(): Boolean = core.useInfoForDtmf

    override fun getUseRfc2833ForDtmf(): Boolean = core.useRfc2833ForDtmf

    override fun getUserAgent(): String? = core.userAgent

    override fun getUserCertificatesPath(): String? = core.userCertificatesPath

    override fun getUserData(): Any? = core.userData

    override fun getVersion(): String? = core.version

    override fun getVideoActivationPolicy(): VideoActivationPolicy? = core.videoActivationPolicy

    override fun getVideoDevice(): String? = core.videoDevice

    override fun getVideoDevicesList(): Array<String> = core.videoDevicesList

    override fun getVideoDisplayFilter(): String? = core.videoDisplayFilter

    override fun getVideoDscp(): Int = core.videoDscp

    override fun getVideoJittcomp(): Int = core.videoJittcomp

    override fun getVideoMulticastAddr(): String? = core.videoMulticastAddr

    override fun getVideoMulticastTtl(): Int = core.videoMulticastTtl

    override fun getVideoPayloadTypes(): Array<PayloadType> = core.videoPayloadTypes

    override fun getVideoPort(): Int = core.videoPort

    override fun getVideoPortsRange(): Range? = core.videoPortsRange

    override fun getVideoPreset(): String? = core.videoPreset

    override fun getZrtpSecretsFile(): String? = core.zrtpSecretsFile

    override fun hasBuiltinEchoCanceller(): Boolean = core.hasBuiltinEchoCanceller()

    override fun hasCrappyOpengl(): Boolean = core.hasCrappyOpengl()

    /**
     * Answered by the core, not from webRtcCalls.
     */
    override fun inCall(): Boolean = core.inCall()

    override fun interpretUrl(url: String?): Address? = core.interpretUrl(url)

    /**
     * invite, inviteAddress and inviteWithParams go to the core without a prebuilt controller and
     * without the custom headers that inviteAddressWithParams adds. With WebRTC, if the core then
     * reports OutgoingInit for such a call, handleOutgoingInit gives it a default RecvOnly offer.
     */
    override fun invite(url: String?): Call? = core.invite(url)

    override fun inviteAddress(to: Address?): Call? = core.inviteAddress(to)

    override fun inviteWithParams(url: String?, params: CallParams?): Call? = core.inviteWithParams(url, params)

    override fun ipv6Enabled(): Boolean = core.ipv6Enabled()

    override fun isEchoCancellerCalibrationRequired(): Boolean = core.isEchoCancellerCalibrationRequired()

    override fun isInConference(): Boolean = core.isInConference()

    override fun isIncomingInvitePending(): Boolean = core.isIncomingInvitePending()

    override fun isMediaEncryptionMandatory(): Boolean = core.isMediaEncryptionMandatory()

    override fun isNetworkReachable(): Boolean = core.isNetworkReachable()

    override fun iterate() = core.iterate()

    override fun keepAliveEnabled(): Boolean = core.keepAliveEnabled()

    override fun leaveConference() = core.leaveConference()

    override fun limeAvailable(): Boolean = core.limeAvailable()

    override fun limeEnabled(): LimeState? = core.limeEnabled()

    override fun logCollectionEnabled(): LogCollectionState? = core.logCollectionEnabled()

    override fun logOut() = core.logOut()

    override fun mediaEncryptionSupported(menc: MediaEncryption?): Boolean = core.mediaEncryptionSupported(menc)

    override fun migrateLogsFromRcToDb() = core.migrateLogsFromRcToDb()

    override fun migrateToMultiTransport() = core.migrateToMultiTransport()

    override fun notifyAllFriends(presence: PresenceModel?) = core.notifyAllFriends(presence)

    override fun notifyNotifyPresenceReceived(lf: Friend?) = core.notifyNotifyPresenceReceived(lf)

    override fun notifyNotifyPresenceReceivedForUriOrTel(lf: Friend?, uri: String?, presence: PresenceModel?) = core.notifyNotifyPresenceReceivedForUriOrTel(lf, uri, presence)

    /**
     * The deprecated pause, resume, terminate and transfer operations reach the core directly. On
     * the WebRTC side, pausing goes through pauseAllCalls, inviteAddressWithParams or pause() on a
     * WebRtcCall.
     */
    @Deprecated("Deprecated in Java")
    override fun pauseCall(call: Call?) = core.pauseCall(call)

    override fun playDtmf(dtmf: Char, duration_ms: Int) = core.playDtmf(dtmf, duration_ms)

    override fun playLocal(path: String?) = core.playLocal(path)

    override fun previewOglRender() = core.previewOglRender()

    override fun publish(resource: Address?, event: String?, expires: Int, body: Content?): Event? = core.publish(resource, event, expires, body)

    override fun qrcodeVideoPreviewEnabled(): Boolean = core.qrcodeVideoPreviewEnabled()

    override fun realtimeTextEnabled(): Boolean = core.realtimeTextEnabled()

    @Deprecated("Deprecated in Java")
    override fun redirectCall(call: Call?, redirectUri: String?) = core.redirectCall(call, redirectUri)

    override fun refreshRegisters() = core.refreshRegisters()

    override fun rejectSubscriber(lf: Friend?) = core.rejectSubscriber(lf)

    override fun reloadMsPlugins(path: String?) = core.reloadMsPlugins(path)

    override fun reloadSoundDevices() = core.reloadSoundDevices()

    override fun reloadVideoDevices() = core.reloadVideoDevices()

    override fun removeAuthInfo(info: AuthInfo?) = core.removeAuthInfo(info)

    override fun removeCallLog(log: CallLog?) = core.removeCallLog(log)

    override fun removeFriendList(list: FriendList?) = core.removeFriendList(list)

    override fun removeFromConference(call: Call?) = core.removeFromConference(call)

    override fun removeProxyConfig(config: ProxyConfig?) = core.removeProxyConfig(config)

    override fun removeSupportedTag(tag: String?) = core.removeSupportedTag(tag)

    override fun resetLogCollection() = core.resetLogCollection()

    override fun resetMissedCallsCount() = core.resetMissedCallsCount()

    override fun restartAudioStream(groupId: Int) = core.restartAudioStream(groupId)

    override fun restartStream(call: Call?) = core.restartStream(call)

    @Deprecated("Deprecated in Java")
    override fun resumeCall(call: Call?) = core.resumeCall(call)

    override fun sdp200AckEnabled(): Boolean = core.sdp200AckEnabled()

    override fun selfViewEnabled(): Boolean = core.selfViewEnabled()

    @Deprecated("Deprecated in Java")
    override fun sendMessageJavaCall(call: Call?, message: String?) = core.sendMessageJavaCall(call, message)

    override fun serializeLogs() = core.serializeLogs()

    override fun setAdaptiveRateAlgorithm(algorithm: String?) = core.setAdaptiveRateAlgorithm(algorithm)

    override fun setAudioDscp(dscp: Int) = core.setAudioDscp(dscp)

    override fun setAudioJittcomp(value: Int) = core.setAudioJittcomp(value)

    override fun setAudioMulticastAddr(ip: String?) = core.setAudioMulticastAddr(ip)

    override fun setAudioMulticastTtl(ttl: Int) = core.setAudioMulticastTtl(ttl)

    override fun setAudioPayloadTypes(audioCodecs: Array<PayloadType>?) = core.setAudioPayloadTypes(audioCodecs)

    override fun setAudioPort(port: Int) = core.setAudioPort(port)

    override fun setAudioPortRange(minPort: Int, maxPort: Int) = core.setAudioPortRange(minPort, maxPort)

    override fun setAvpfMode(mode: AVPFMode?) = core.setAvpfMode(mode)

    override fun setAvpfRrInterval(interval: Int) = core.setAvpfRrInterval(interval)

    override fun setCallErrorTone(reason: Reason?, path: String?) = core.setCallErrorTone(reason, path)

    override fun setCallLogsDatabasePath(path: String?) = core.setCallLogsDatabasePath(path)

    override fun setCaptureDevice(id: String?) = core.setCaptureDevice(id)

    @Deprecated("Deprecated in Java")
    override fun setChatDatabasePath(path: String?) = core.setChatDatabasePath(path)

    override fun setConsolidatedPresence(presence: ConsolidatedPresence?) = core.setConsolidatedPresence(presence)

    override fun setCoreWebrtc() = core.setCoreWebrtc()

    override fun setDefaultProxyConfig(config: ProxyConfig?) = core.setDefaultProxyConfig(config)

    override fun setDelayedTimeout(timeInSeconds: Int) = core.setDelayedTimeout(timeInSeconds)

    override fun setDeviceRotation(rotation: Int) = core.setDeviceRotation(rotation)

    override fun setDnsServers(servers: Array<String>?) = core.setDnsServers(servers)

    override fun setDnsServersApp(servers: Array<String>?) = core.setDnsServersApp(servers)

    override fun setDownloadBandwidth(bw: Int) = core.setDownloadBandwidth(bw)

    override fun setDownloadPtime(ptime: Int) = core.setDownloadPtime(ptime)

    override fun setEchoCancellerFilterName(name: String?) = core.setEchoCancellerFilterName(name)

    override fun setExpectedBandwidth(bw: Int) = core.setExpectedBandwidth(bw)

    override fun setFileTransferServer(url: String?) = core.setFileTransferServer(url)

    override fun setFriendsDatabasePath(path: String?) = core.setFriendsDatabasePath(path)

    override fun setGuessHostname(value: Boolean) = core.setGuessHostname(value)

    override fun setHttpProxyHost(host: String?) = core.setHttpProxyHost(host)

    override fun setHttpProxyPort(port: Int) = core.setHttpProxyPort(port)

    override fun setInCallTimeout(timeInSeconds: Int) = core.setInCallTimeout(timeInSeconds)

    override fun setIncTimeout(timeInSeconds: Int) = core.setIncTimeout(timeInSeconds)

    override fun setLinphoneSpecs(specs: String?) = core.setLinphoneSpecs(specs)

    override fun setLogCollectionMaxFileSize(size: Int) = core.setLogCollectionMaxFileSize(size)

    override fun setLogCollectionPath(path: String?) = core.setLogCollectionPath(path)

    override fun setLogCollectionPrefix(prefix: String?) = core.setLogCollectionPrefix(prefix)

    override fun setLogCollectionUploadServerUrl(serverUrl: String?) = core.setLogCollectionUploadServerUrl(serverUrl)

    @Deprecated("Deprecated in Java")
    override fun setLogLevelMask(lm: Int) = core.setLogLevelMask(lm)

    override fun setMaxCalls(max: Int) = core.setMaxCalls(max)

    override fun setMediaEncryption(menc: MediaEncryption?) = core.setMediaEncryption(menc)

    override fun setMediaEncryptionMandatory(yesno: Boolean) = core.setMediaEncryptionMandatory(yesno)

    override fun setMediaNetworkReachable(reachable: Boolean) = core.setMediaNetworkReachable(reachable)

    override fun setMicGainDb(value: Float) = core.setMicGainDb(value)

    override fun setMtu(mtu: Int) = core.setMtu(mtu)

    override fun setNatAddress(addr: String?) = core.setNatAddress(addr)

    override fun setNatPolicy(policy: NatPolicy?) = core.setNatPolicy(policy)

    override fun setNetworkReachable(reachable: Boolean) = core.setNetworkReachable(reachable)

    override fun setNortpTimeout(timeout: Int) = core.setNortpTimeout(timeout)

    override fun setPlayFile(path: String?) = core.setPlayFile(path)

    override fun setPlaybackDevice(id: String?) = core.setPlaybackDevice(id)

    override fun setPlaybackGainDb(gain: Float) = core.setPlaybackGainDb(gain)

    override fun setPreferredFramerate(fps: Float) = core.setPreferredFramerate(fps)

    override fun setPreferredVideoDefinition(vdef: VideoDefinition?) = core.setPreferredVideoDefinition(vdef)

    @Deprecated("Deprecated in Java")
    override fun setPreferredVideoSizeByName(name: String?) = core.setPreferredVideoSizeByName(name)

    override fun setPresenceModel(presence: PresenceModel?) = core.setPresenceModel(presence)

    override fun setPreviewVideoDefinition(vdef: VideoDefinition?) = core.setPreviewVideoDefinition(vdef)

    @Deprecated("Deprecated in Java")
    override fun setPreviewVideoSizeByName(name: String?) = core.setPreviewVideoSizeByName(name)

    override fun setPrimaryContact(contact: String?) = core.setPrimaryContact(contact)

    override fun setProvisioningUri(uri: String?) = core.setProvisioningUri(uri)

    override fun setQrcodeDecodeRect(left: Int, top: Int, right: Int, bottom: Int) = core.setQrcodeDecodeRect(left, top, right, bottom)

    override fun setRecordFile(path: String?) = core.setRecordFile(path)

    override fun setRemoteRingbackTone(file: String?) = core.setRemoteRingbackTone(file)

    override fun setRing(path: String?) = core.setRing(path)

    override fun setRingDuringIncomingEarlyMedia(enable: Boolean) = core.setRingDuringIncomingEarlyMedia(enable)

    override fun setRingback(path: String?) = core.setRingback(path)

    override fun setRingerDevice(id: String?) = core.setRingerDevice(id)

    override fun setRootCa(path: String?) = core.setRootCa(path)

    override fun setRootCaData(data: String?) = core.setRootCaData(data)

    override fun setSipDscp(dscp: Int) = core.setSipDscp(dscp)

    override fun setSipNetworkReachable(reachable: Boolean) = core.setSipNetworkReachable(reachable)

    override fun setSipTransportTimeout(timeoutMs: Int) = core.setSipTransportTimeout(timeoutMs)

    override fun setStaticPicture(path: String?) = core.setStaticPicture(path)

    override fun setStaticPictureFps(fps: Float) = core.setStaticPictureFps(fps)

    override fun setStunServer(stun: String?) = core.setStunServer(stun)

    override fun setTextPayloadTypes(textCodecs: Array<PayloadType>?) = core.setTextPayloadTypes(textCodecs)

    override fun setTextPort(port: Int) = core.setTextPort(port)

    override fun setTextPortRange(minPort: Int, maxPort: Int) = core.setTextPortRange(minPort, maxPort)

    override fun setTlsCert(tlsCert: String?) = core.setTlsCert(tlsCert)

    override fun setTlsCertPath(tlsCertPath: String?) = core.setTlsCertPath(tlsCertPath)

    override fun setTlsKey(tlsKey: String?) = core.setTlsKey(tlsKey)

    override fun setTlsKeyPath(tlsKeyPath: String?) = core.setTlsKeyPath(tlsKeyPath)

    override fun setTransports(tr: Transports?) = core.setTransports(tr)

    override fun setUploadBandwidth(bw: Int) = core.setUploadBandwidth(bw)

    override fun setUploadPtime(ptime: Int) = core.setUploadPtime(ptime)

    override fun setUseFiles(yesno: Boolean) = core.setUseFiles(yesno)

    override fun setUseInfoForDtmf(use: Boolean) = core.setUseInfoForDtmf(use)

    override fun setUseRfc2833ForDtmf(use: Boolean) = core.setUseRfc2833ForDtmf(use)

    override fun setUserAgent(name: String?, version: String?) = core.setUserAgent(name, version)

    override fun setUserCertificatesPath(path: String?) = core.setUserCertificatesPath(path)

    override fun setUserData(userData: Any?) = core.setUserData(userData)

    override fun setVideoActivationPolicy(policy: VideoActivationPolicy?) = core.setVideoActivationPolicy(policy)

    override fun setVideoDevice(id: String?) = core.setVideoDevice(id)

    override fun setVideoDisplayFilter(filter: String?) = core.setVideoDisplayFilter(filter)

    override fun setVideoDscp(dscp: Int) = core.setVideoDscp(dscp)

    override fun setVideoJittcomp(value: Int) = core.setVideoJittcomp(value)

    override fun setVideoMulticastAddr(ip: String?) = core.setVideoMulticastAddr(ip)

    override fun setVideoMulticastTtl(ttl: Int) = core.setVideoMulticastTtl(ttl)

    override fun setVideoPayloadTypes(videoCodecs: Array<PayloadType>?) = core.setVideoPayloadTypes(videoCodecs)

    override fun setVideoPort(port: Int) = core.setVideoPort(port)

    override fun setVideoPortRange(minPort: Int, maxPort: Int) = core.setVideoPortRange(minPort, maxPort)

    override fun setVideoPreset(preset: String?) = core.setVideoPreset(preset)

    override fun setWideband(value: Boolean) = core.setWideband(value)

    override fun setZrtpSecretsFile(path: String?) = core.setZrtpSecretsFile(path)

    override fun sortAudioCodecs() = core.sortAudioCodecs()

    override fun soundDeviceCanCapture(id: String?): Boolean = core.soundDeviceCanCapture(id)

    override fun soundDeviceCanPlayback(id: String?): Boolean = core.soundDeviceCanPlayback(id)

    override fun soundResourcesLocked(): Boolean = core.soundResourcesLocked()

    override fun startConferenceRecording(path: String?) = core.startConferenceRecording(path)

    override fun startDtmfStream() = core.startDtmfStream()

    override fun startEchoCancellerCalibration() = core.startEchoCancellerCalibration()

    override fun startEchoTester(rate: Int) = core.startEchoTester(rate)

    /**
     * Delegates directly. For referred WebRTC calls, handleReferred reaches the core's
     * startReferedCall after parking a fresh controller.
     */
    override fun startReferedCall(call: Call?, params: CallParams?): Call? = core.startReferedCall(call, params)

    override fun stop() = core.stop()

    override fun stopConferenceRecording() = core.stopConferenceRecording()

    override fun stopDtmf() = core.stopDtmf()

    override fun stopDtmfStream() = core.stopDtmfStream()

    override fun stopEchoTester() = core.stopEchoTester()

    override fun stopRinging() = core.stopRinging()

    override fun subscribe(resource: Address?, event: String?, expires: Int, body: Content?): Event? = core.subscribe(resource, event, expires, body)

    override fun takePreviewSnapshot(file: String?) = core.takePreviewSnapshot(file)

    /**
     * Goes to the core. A wrapper leaves webRtcCalls only in release, when its call reaches
     * Released through the listener.
     */
    override fun terminateAllCalls() = core.terminateAllCalls()

    @Deprecated("Deprecated in Java")
    override fun terminateCall(call: Call?) = core.terminateCall(call)

    override fun terminateConference() = core.terminateConference()

    @Deprecated("Deprecated in Java")
    override fun transferCall(call: Call?, referTo: String?) = core.transferCall(call, referTo)

    @Deprecated("Deprecated in Java")
    override fun transferCallToAnother(call: Call?, dest: Call?) = core.transferCallToAnother(call, dest)

    override fun tunnelAvailable(): Boolean = core.tunnelAvailable()

    override fun uploadLogCollection() = core.uploadLogCollection()

    override fun upnpAvailable(): Boolean = core.upnpAvailable()

    override fun usePreviewWindow(yesno: Boolean) = core.usePreviewWindow(yesno)

    override fun vcardSupported(): Boolean = core.vcardSupported()

    override fun verifyServerCertificates(yesno: Boolean) = core.verifyServerCertificates(yesno)

    override fun verifyServerCn(yesno: Boolean) = core.verifyServerCn(yesno)

    override fun videoAdaptiveJittcompEnabled(): Boolean = core.videoAdaptiveJittcompEnabled()

    override fun videoCaptureEnabled(): Boolean = core.videoCaptureEnabled()

    override fun videoDisplayEnabled(): Boolean = core.videoDisplayEnabled()

    /**
     * Reports the core's setting. For an incoming WebRTC call, handleIncomingReceived decides the
     * video direction from LinphonePreferences instead.
     */
    override fun videoEnabled(): Boolean = core.videoEnabled()

    override fun videoMulticastEnabled(): Boolean = core.videoMulticastEnabled()

    override fun videoPreviewEnabled(): Boolean = core.videoPreviewEnabled()

    override fun videoSupported(): Boolean = core.videoSupported()

    /**
     * Passes the SDP text through unchanged. setLinhponeSdp is the entry point that drops loopback
     * candidates first.
     */
    override fun webrtcToLinphoneSdp(sdp: String?, remote: Int) = core.webrtcToLinphoneSdp(sdp, remote)

    /**
     * This wraps one client listener. Each override does its WebRTC bookkeeping first and then
     * hands the event to the base class, which was given the same client listener. With WebRTC,
     * call events are handled only by the first registered wrapper, which then hands them to the
     * base class of every registered wrapper.
     */
    inner class WebRtcCoreListener(private val realListener: CoreListener) : DefaultWebRtcCoreListener(
        this@WebRtcCore, realListener
    ) {
        // Runs in every wrapper, not only the primary. Each wrapper writes the new state into
        // every tracked call before the event reaches its base class, so with two listeners each
        // call is assigned the same state twice.
        override fun onRegistrationStateChanged(
            core: Core,
            proxyConfig: ProxyConfig,
            state: RegistrationState,
            message: String?
        ) {
            Log.w("WEBRTC: onRegistrationStateChanged($state, $message)")
            webRtcCalls.values.forEach { it.registrationState = state  }
            super.onRegistrationStateChanged(core, proxyConfig, state, message)
        }

        // Without WebRTC, the event goes straight to the client listener and skips the base class.
        // Otherwise only the primary wrapper acts, so each Call gets exactly one WebRtcCall
        // however many listeners are registered. The other wrappers return here and receive the
        // event through forwardCallCreated.
        override fun onCallCreated(core: Core, call: Call) {
            if (!WebRtc.available()) return realListener.onCallCreated(core, call)
            if (!isPrimary()) return

            Log.i("WEBRTC: new call created [$call]")

            // The first call created after the controller was parked consumes it, and the field is
            // cleared, so a later call such as an incoming one never picks up an old offer.
            // Example: inviteAddressWithParams parks controller C, the core creates call X, X's
            // wrapper takes C, and the field goes back to null.
            WebRtcCall(this@WebRtcCore, call).also {
                webRtcCalls[call] = it
                prebuiltCallController?.also { controller ->
                    it.setCallController(controller)
                    prebuiltCallController = null
                }
            }

            // toList() takes a snapshot of the wrappers, so a listener added or removed during
            // notification does not disturb the loop. Listeners receive the raw Call here, while
            // the state changes below carry the WebRtcCall.
            coreListeners.values.toList().forEach { it.forwardCallCreated(core, call) }
        }

        // Every wrapper logs the event. With WebRTC, only the primary then updates the wrapper,
        // reacts to the state and forwards the event to every wrapper's base class.
        override fun onCallStateChanged(
            core: Core?,
            call: Call,
            state: Call.State,
            message: String?
        ) {
            // An SDP body in message is logged only as the word SDP, so the log records the state
            // without the session description.
            val sdpStr = if (SdpUtils.isSdp(message)) "SDP" else "[$message]"
            Log.i("WEBRTC: Call [$call] state changed [$state], message [$sdpStr] " +
                    "Remote address = ${call.remoteAddressAsString} X-DirectRTP = ${call.remoteParams?.getCustomHeader("X-DirectRTP")}")

            if (!WebRtc.available()) return realListener.onCallStateChanged(core, call, state, message)
            if (!isPrimary()) return

            // The wrapper must exist, and only the primary's onCallCreated adds it. A state change
            // for a call with no wrapper, or one arriving after Released has removed it, throws
            // IllegalStateException.
            val webrtcCall = webRtcCalls[call] ?: throw IllegalStateException("WEBRTC: no WebRTC call")
            // The wrapper's state is updated before the handlers below run, so they and anything
            // they call see the new state.
            webrtcCall.updateState(state)

            when(state) {
                Call.State.OutgoingInit -> handleOutgoingInit(webrtcCall)
                // An incoming call is answered only when message holds an SDP offer. Any other
                // message leaves the wrapper without a controller.
                Call.State.IncomingReceived -> message
                    ?.takeIf { SdpUtils.isSdp(it) }
                    ?.let { handleIncomingReceived(webrtcCall, call, it) }

                // StreamsRunning, IncomingReceived and UpdatedByRemote use message only when
                // SdpUtils.isSdp accepts it. OutgoingEarlyMedia, Paused and Updating pass any
                // non-null message on without that check.
                Call.State.StreamsRunning -> message
                    ?.takeIf { SdpUtils.isSdp(it) }
                    ?.let { webrtcCall.onRemoteAnswer(it) }

                // Early media is the only case that passes true as the second argument of
                // onRemoteAnswer.
                Call.State.OutgoingEarlyMedia -> message
                    ?.let { webrtcCall.onRemoteAnswer(it, true) }

                Call.State.Paused -> message
                    ?.let { webrtcCall.onRemoteAnswer(it) }

                // Messages in the Updating state are keywords, not SDP; handleUpdating maps them
                // to pause, resume or update.
                Call.State.Updating -> message
                    ?.let { handleUpdating(webrtcCall, it) }

                Call.State.UpdatedByRemote -> message
                    ?.takeIf { SdpUtils.isSdp(it) }
                    ?.let { webrtcCall.onUpdatedByRemote(it) }

                Call.State.Referred -> {
                    // A REFER from a continuity call is ignored and the call keeps streaming.
                    if (call.remoteAddressAsString?.startsWith("sip:continuitycall") == true) {
                        Log.w("WEBRTC: dismiss REFER from 'continuitycall'.")
                        // Overrides the Referred state that updateState recorded above.
                        webrtcCall.updateState(Call.State.StreamsRunning)
                        // Listeners are told StreamsRunning instead of Referred, and they receive
                        // the raw call and the real core rather than the wrapper and null.
                        // Returning here skips both handleReferred and the general forward at the
                        // end.
                        return coreListeners.values.toList()
                            .forEach { it.forwardCallStateChanged(core, call, Call.State.StreamsRunning, message) }
                    }
                    // Any other referred call gets a new offer and a new call, and listeners still
                    // receive Referred through the forward below.
                    handleReferred(webrtcCall)
                }
                // End disposes the wrapper but keeps it in webRtcCalls. Only Released removes it,
                // so getCalls still lists an ended call until then.
                Call.State.End -> webrtcCall.dispose()
                // release disposes the wrapper again, removes it, and stops the camera if it was
                // the last one.
                Call.State.Released -> release(webrtcCall)
                else -> Unit
            }

            // Listeners receive the WebRtcCall rather than the raw Call, with a null core. A call
            // a listener hands back to acceptCallWithParams or updateCall therefore passes their
            // WebRtcCall cast.
            coreListeners.values.toList().forEach { it.forwardCallStateChanged(null, webrtcCall, state, message) }
        }

        // Compares by identity with the oldest wrapper still registered. Removing that listener
        // makes the next wrapper primary, and a wrapper that is not in the map is never primary.
        private fun isPrimary() = coreListeners.values.firstOrNull() === this

        // Calls the base class directly and skips this class's override, so forwarding to another
        // wrapper does not run the WebRTC handling again. Because it is private to the class, the
        // primary can still call it on the other wrappers.
        private fun forwardCallCreated(core: Core, call: Call) = super.onCallCreated(core, call)

        // Works the same way for state changes: only the base class handles them, with no second
        // pass through onCallStateChanged above.
        private fun forwardCallStateChanged(core: Core?, call: Call, state: Call.State, message: String?) =
            super.onCallStateChanged(core, call, state, message)

        // Each incoming call gets its own controller with the current views, attached to the
        // wrapper before onIncomingReceived runs.
        private fun handleIncomingReceived(webrtcCall: WebRtcCall, call: Call, sdp: String) {
            WebRtcCallController(localVideoView, remoteVideoView).also { webrtcCall.setCallController(it) }
            // The `!!` makes a null result from createCallParams throw NullPointerException. Video
            // is always enabled; the preference only picks the direction. Example: with
            // isAutostartIncomingVideo off, the direction is RecvOnly, so remote video is received
            // and no local video is sent.
            val params = createCallParams(call)!!
            params.enableVideo(true)
            if (LinphonePreferences.instance().isAutostartIncomingVideo) {
                params.videoDirection = MediaDirection.SendRecv
            } else {
                params.videoDirection = MediaDirection.RecvOnly
            }
            webrtcCall.onIncomingReceived(sdp, params)
        }

        // A call that already has a controller, from inviteAddressWithParams or handleReferred,
        // keeps it along with its offer. Any other outgoing call gets a default offer with
        // RecvOnly direction before onOutgoingInit runs.
        private fun handleOutgoingInit(webRtcCall: WebRtcCall) {
            if (!webRtcCall.hasCallController()) {
                val mediaParams = MediaParams(true, MediaDirection.RecvOnly)
                WebRtcCallController(localVideoView, remoteVideoView).also {
                    it.makeOffer(mediaParams)
                    webRtcCall.setCallController(it)
                }
            }
            webRtcCall.onOutgoingInit()
        }

        // Matches the keywords exactly, including case. Any other message, SDP included, is
        // ignored.
        private fun handleUpdating(call: WebRtcCall, message: String) {
            when (message) {
                "hold" -> call.pause()
                "talk" -> call.resume()
                "reConnect" -> call.update(call.currentParams, true)
            }
        }

        // Parks a fresh controller whose offer is built from the referred call's current params.
        // It is parked before startReferedCall runs, so the new call the core creates picks it up
        // in onCallCreated. The old wrapper is then told through onReferred. currentParams must be
        // non-null, or the `!!` throws.
        private fun handleReferred(call: WebRtcCall) {
            Log.i("WEBRTC: Handling referred call.")
            val controller = WebRtcCallController(localVideoView, remoteVideoView)

            val mediaParams = MediaParams.fromCallParams(call.currentParams!!)
            controller.makeOffer(mediaParams)
            prebuiltCallController = controller

            core.startReferedCall(call, call.currentParams)

            call.onReferred()
        }

        // Disposes the wrapper, then removes it by its underlying call, the same key onCallCreated
        // used. Example: with two calls, releasing the first leaves the camera running; releasing
        // the second empties the map and stops it.
        private fun release(call: WebRtcCall) {
            call.dispose()
            webRtcCalls.remove(call.call)
            if (webRtcCalls.isEmpty()) WebRtc.stopVideoCamera()
        }
    }
}
