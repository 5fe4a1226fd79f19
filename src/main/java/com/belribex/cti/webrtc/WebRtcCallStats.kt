/*
 * Wraps a Linphone CallStats so that upload bandwidth, download bandwidth and local loss rate come
 * from values passed in, while the other statistics are read live from the wrapped object. The
 * wrapped object's native pointer is copied by reflection into a public field when an instance is
 * built.
 */
package com.belribex.cti.webrtc

import org.linphone.core.AddressFamily
import org.linphone.core.CallStats
import org.linphone.core.IceState
import org.linphone.core.StreamType
import org.linphone.core.UpnpState

/**
 * As a data class, equality and hashCode cover these four constructor values, so two instances
 * with the same realCallStats but different bandwidths are not equal; nativePtr plays no part.
 */
data class WebRtcCallStats(
    private val realCallStats: CallStats,
    private val uploadBandwidth: Double = 0.0,
    private val downloadBandwidth: Double = 0.0,
    private val lossRate: Double = 0.0
) : CallStats {

    private val nativePtrLazy = lazy {
        // getDeclaredField looks only at the runtime class of realCallStats, so
        // NoSuchFieldException is thrown if nativePtr is not declared there.
        val field = realCallStats.javaClass.getDeclaredField("nativePtr")
        field.isAccessible = true
        field.getLong(realCallStats)
    }

    /**
     * Reading the lazy here runs the reflection during construction, including in the data class
     * copy().
     */
    @JvmField
    val nativePtr: Long = nativePtrLazy.value

    // Properties from interface
    override fun getUploadBandwidth(): Float = uploadBandwidth.toFloat()
    /**
     * A value omitted at construction reads as 0; a given Double is narrowed to the nearest Float.
     */
    override fun getDownloadBandwidth(): Float = downloadBandwidth.toFloat()
    override fun getLocalLossRate(): Float = lossRate.toFloat()
    /**
     * Unlike the two bandwidths above, the estimate comes from the wrapped stats.
     */
    override fun getEstimatedDownloadBandwidth(): Float = realCallStats.estimatedDownloadBandwidth

    // read from linphone
    override fun getIceState(): IceState? = realCallStats.iceState
    override fun getIpFamilyOfRemote(): AddressFamily? = realCallStats.ipFamilyOfRemote
    override fun getJitterBufferSizeMs(): Float = realCallStats.jitterBufferSizeMs
    override fun getLatePacketsCumulativeNumber(): Int = realCallStats.latePacketsCumulativeNumber
    /**
     * Always 0, whatever the wrapped stats report.
     */
    override fun getLocalLateRate(): Float = 0.0f
    override fun getReceiverInterarrivalJitter(): Float = realCallStats.receiverInterarrivalJitter
    override fun getReceiverLossRate(): Float = realCallStats.receiverLossRate
    override fun getRoundTripDelay(): Float = realCallStats.roundTripDelay
    override fun getRtcpDownloadBandwidth(): Float = realCallStats.rtcpDownloadBandwidth
    override fun getRtcpUploadBandwidth(): Float = realCallStats.rtcpUploadBandwidth
    override fun getSenderInterarrivalJitter(): Float = realCallStats.senderInterarrivalJitter
    override fun getSenderLossRate(): Float = realCallStats.senderLossRate
    override fun getType(): StreamType? = realCallStats.type
    override fun getUpnpState(): UpnpState? = realCallStats.upnpState
    override fun getUserData(): Any? = realCallStats.userData
    override fun setUserData(data: Any?) {
        realCallStats.userData = data
    }
}
