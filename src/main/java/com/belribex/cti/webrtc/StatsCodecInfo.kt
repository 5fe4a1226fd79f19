/*
 * Holds one codec's identifier, payload type, MIME type and clock rate.
 */
package com.belribex.cti.webrtc

data class StatsCodecInfo(
    val id: String,
    val payloadType: Int,
    val mimeType: String?,
    val clockRate: Int
)
