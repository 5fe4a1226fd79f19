/*
 * Adapts a WebRTC call to Linphone's PayloadType interface so callers can read the call's audio
 * codec. Only getMimeType returns real data; every other member returns null, zero or false, and
 * each setter does nothing.
 */
package com.belribex.cti.webrtc

import org.linphone.core.PayloadType

class WebRtcAudioPayloadType(
    private val controller: WebRtcCallController
) : PayloadType {

    override fun getSendFmtp(): String? = null

    override fun setSendFmtp(format: String) {}

    override fun getRecvFmtp(): String? = null

    override fun setRecvFmtp(format: String) {}

    override fun getChannels(): Int = 0

    /**
     * Reads the call's current stats, finds the outbound audio RTP entry and its codec, and keeps
     * the text after the last slash, so audio/opus gives opus; any missing piece yields null.
     */
    override fun getMimeType(): String? {
        val report = controller.getStats() ?: return null
        val outboundRtp = StatsUtils.getOutboundRtp(report, "audio") ?: return null
        return StatsUtils.getCodecInfo(report, outboundRtp.codecId)?.mimeType?.split("/")?.last()
    }

    override fun getEncoderDescription(): String? = null

    override fun getClockRate(): Int = 0

    override fun isVbr(): Boolean = false

    override fun getNormalBitrate(): Int = 0

    override fun setNormalBitrate(value: Int) {}

    override fun enable(enable: Boolean): Int = 0

    override fun enabled(): Boolean = false

    override fun getDescription(): String? = null

    override fun getType(): Int = 0

    override fun getNumber(): Int = 0

    override fun setNumber(payloadNumber: Int) {}

    override fun getUserData(): Any? = null

    override fun setUserData(obj: Any?) {}

    override fun isUsable(): Boolean = false
}
