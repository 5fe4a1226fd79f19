/*
 * Wraps a Linphone CallParams so that video settings are held here while almost every other
 * setting passes through to the wrapped object. The video flag and video direction are stored in
 * this object and never written to realParams. The sent video definition and the used audio
 * payload type are built as wrappers around the controller, so callers see values from
 * WebRtcCallController rather than from Linphone. At construction the wrapped object's native
 * pointer is copied into a public field for code that reads nativePtr.
 */
package com.belribex.cti.webrtc

import org.linphone.core.CallParams
import org.linphone.core.MediaDirection
import org.linphone.core.MediaEncryption
import org.linphone.core.PayloadType
import org.linphone.core.StreamType
import org.linphone.core.VideoDefinition

/**
 * videoEnabled and videoDirection are only starting values for state held in this object;
 * realParams takes every other setting, and controller feeds the video size and audio payload
 * wrappers.
 */
class WebRtcCallParams(
    private val realParams: CallParams,
    private val controller: WebRtcCallController,
    private var videoEnabled: Boolean,
    private var videoDirection: MediaDirection
) : CallParams {

    override fun videoEnabled(): Boolean = videoEnabled
    override fun enableVideo(enable: Boolean) {
        // Only the local flag changes; realParams keeps its own video setting, so code that reads
        // realParams directly can see a different value.
        videoEnabled = enable
    }

    /**
     * The effective direction depends on the flag: with videoEnabled false and a stored SendRecv,
     * this returns Inactive, and after enableVideo(true) it returns SendRecv again.
     */
    override fun getVideoDirection(): MediaDirection = if (videoEnabled) videoDirection else MediaDirection.Inactive
    override fun setVideoDirection(direction: MediaDirection) {
        // The direction is stored even while video is disabled, so it takes effect once video is
        // enabled.
        videoDirection = direction
    }

    /**
     * Returns null when realParams has no sent definition; otherwise each call builds a new
     * wrapper whose width and height come from the controller.
     */
    override fun getSentVideoDefinition(): VideoDefinition? = realParams.sentVideoDefinition?.let {
        WebRtcVideoDefinition(
            it,
            controller
        )
    }

    // Reads nativePtr of the real params via reflection
    private val nativePtrLazy: Lazy<Long> = lazy {
        // getDeclaredField searches only the runtime class of realParams, so a field named
        // nativePtr must be declared there or NoSuchFieldException is thrown.
        val field = realParams.javaClass.getDeclaredField("nativePtr")
        field.isAccessible = true
        field.getLong(realParams)
    }

    /**
     * Initializing this field forces nativePtrLazy during construction, so a reflection failure is
     * thrown from the constructor. It must stay declared after nativePtrLazy, because property
     * initializers run in declaration order.
     */
    @JvmField
    val nativePtr: Long = nativePtrLazy.value

    /**
     * Each call returns a new controller-backed object; the payload type held by realParams is not
     * consulted.
     */
    override fun getUsedAudioPayloadType(): PayloadType = WebRtcAudioPayloadType(controller)

    override fun toString(): String {
        // Uses getVideoDirection, so the printed direction is the effective one, such as Inactive
        // while video is off.
        return "WebRtcCallParams(videoEnabled=$videoEnabled, videoDirection=${getVideoDirection()})"
    }

    override fun addCustomHeader(key: String?, value: String?) {
        realParams.addCustomHeader(key, value)
    }

    override fun addCustomSdpAttribute(key: String?, value: String?) {
        realParams.addCustomSdpAttribute(key, value)
    }

    override fun addCustomSdpMediaAttribute(
        streamType: StreamType?,
        key: String?,
        value: String?
    ) {
        realParams.addCustomSdpMediaAttribute(streamType, key, value)
    }

    /**
     * Audio settings, unlike video, are read from and written to realParams.
     */
    override fun audioEnabled() = realParams.audioEnabled()

    override fun audioMulticastEnabled() = realParams.audioMulticastEnabled()

    override fun clearCustomSdpAttributes() {
        realParams.clearCustomSdpAttributes()
    }

    override fun clearCustomSdpMediaAttributes(streamType: StreamType?) {
        realParams.clearCustomSdpMediaAttributes(streamType)
    }

    /**
     * Returns a copy of the wrapped params, not a wrapper, so the local video flag and direction
     * are not carried over.
     */
    override fun copy() = realParams.copy()


    override fun earlyMediaSendingEnabled() = realParams.earlyMediaSendingEnabled()

    override fun enableAudio(enable: Boolean) {
        realParams.enableAudio(enable)
    }

    override fun enableAudioMulticast(enable: Boolean) {
        realParams.enableAudioMulticast(enable)
    }

    override fun enableEarlyMediaSending(enable: Boolean) {
        realParams.enableEarlyMediaSending(enable)
    }

    override fun enableLowBandwidth(enable: Boolean) {
        realParams.enableLowBandwidth(enable)
    }

    override fun enableRealtimeText(enable: Boolean) {
        realParams.enableRealtimeText(enable)
    }

    override fun enableVideoMulticast(enable: Boolean) {
        realParams.enableVideoMulticast(enable)
    }

    override fun getAudioDirection() = realParams.audioDirection

    override fun getCustomHeader(name: String?) = realParams.getCustomHeader(name)

    override fun getCustomSdpAttribute(name: String?) = realParams.getCustomSdpAttribute(name)

    override fun getCustomSdpMediaAttribute(
        streamType: StreamType?,
        name: String?
    ) = realParams.getCustomSdpMediaAttribute(streamType, name)

    override fun getLocalConferenceMode() = realParams.localConferenceMode

    override fun getMediaEncryption() = realParams.mediaEncryption

    override fun getPrivacy() = realParams.privacy

    override fun getReceivedFramerate() = realParams.receivedFramerate

    override fun getReceivedVideoDefinition() = realParams.receivedVideoDefinition

    override fun getRecordFile() = realParams.recordFile

    override fun getRtpProfile() = realParams.rtpProfile

    override fun getSentFramerate() = realParams.sentFramerate

    override fun getSessionName() = realParams.sessionName

    override fun getUsedTextPayloadType() = realParams.usedTextPayloadType

    override fun getUsedVideoPayloadType() = realParams.usedVideoPayloadType

    override fun getUserData() = realParams.userData

    override fun lowBandwidthEnabled() = realParams.lowBandwidthEnabled()

    override fun realtimeTextEnabled() = realParams.realtimeTextEnabled()

    override fun setAudioBandwidthLimit(limit: Int) {
        realParams.setAudioBandwidthLimit(limit)
    }

    override fun setAudioDirection(direction: MediaDirection?) {
        realParams.setAudioDirection(direction)
    }

    override fun setMediaEncryption(encryption: MediaEncryption?) {
        realParams.setMediaEncryption(encryption)
    }

    override fun setPrivacy(privacy: Int) {
        realParams.setPrivacy(privacy)
    }

    override fun setRecordFile(path: String?) {
        realParams.setRecordFile(path)
    }

    override fun setSessionName(name: String?) {
        realParams.setSessionName(name)
    }

    override fun setUserData(data: Any?) {
        realParams.setUserData(data)
    }

    override fun videoMulticastEnabled() = realParams.videoMulticastEnabled()

}
