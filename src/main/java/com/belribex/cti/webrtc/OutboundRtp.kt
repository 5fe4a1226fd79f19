/*
 * Immutable snapshot of outbound RTP send counters, including retransmissions and codec id, with
 * byte counts as BigInteger.
 */
package com.belribex.cti.webrtc

import java.math.BigInteger

data class OutboundRtp(
    val timestampUs: Long,
    val codecId: String,
    val packetsSent: Long,
    val retransmittedPacketsSent: BigInteger,
    val bytesSent: BigInteger,
    val headerBytesSent: BigInteger,
    val retransmittedBytesSent: BigInteger
)
