/*
 * Immutable snapshot of inbound RTP receive counters, packet loss and jitter, with byte counts as
 * BigInteger.
 */
package com.belribex.cti.webrtc

import java.math.BigInteger

data class InboundRtp(
    val timestampUs: Long,
    val packetsReceived: Long,
    val bytesReceived: BigInteger,
    val headerBytesReceived: BigInteger,
    val packetsLost: Int,
    val lastPacketReceivedTimestamp: Double,
    val jitter: Double
)
