/*
 * Reads inbound-rtp, outbound-rtp and codec entries from a WebRTC stats report into InboundRtp,
 * OutboundRtp and StatsCodecInfo values. Absent members get zero, empty or -1 defaults. Callers
 * keep the previous snapshot and pass it with the current one to the bandwidth methods, which
 * divide the byte delta by the report timestamp delta. The loss method needs only one inbound
 * snapshot.
 */
package com.belribex.cti.webrtc

import java.math.BigInteger
import kotlin.math.max
import org.webrtc.RTCStatsReport

object StatsUtils {
  /**
   * Returns null when no inbound-rtp entry has the given kind. With several matches, the first in
   * map iteration order wins.
   */
  fun getInboundRtp(stats: RTCStatsReport, kind: String): InboundRtp? {
    val member = stats.statsMap.filter { (_, value) ->
      value.type == "inbound-rtp" && value.members["kind"] == kind
    }.values.firstOrNull()
    return with(member ?: return null) {
      InboundRtp(
        timestampUs = stats.timestampUs.toLong(),
        packetsReceived = members["packetsReceived"] as? Long ?: 0,
        bytesReceived = members["bytesReceived"] as? BigInteger ?: BigInteger.ZERO,
        headerBytesReceived = members["headerBytesReceived"] as? BigInteger ?: BigInteger.ZERO,
        packetsLost = members["packetsLost"] as? Int ?: 0,
        lastPacketReceivedTimestamp = members["lastPacketReceivedTimestamp"] as? Double ?: 0.0,
        jitter = members["jitter"] as? Double ?: 0.0
      )
    }
  }

  fun getOutboundRtp(stats: RTCStatsReport, kind: String): OutboundRtp? {
    val member = stats.statsMap.filter { (_, value) ->
      value.type == "outbound-rtp" && value.members["kind"] == kind
    }.values.firstOrNull()
    return with(member ?: return null) {
      OutboundRtp(
        timestampUs = stats.timestampUs.toLong(),
        codecId = members["codecId"] as? String ?: "",
        packetsSent = members["packetsSent"] as? Long ?: 0,
        retransmittedPacketsSent = members["retransmittedPacketsSent"] as? BigInteger ?: BigInteger.ZERO,
        bytesSent = members["bytesSent"] as? BigInteger ?: BigInteger.ZERO,
        headerBytesSent = members["headerBytesSent"] as? BigInteger ?: BigInteger.ZERO,
        retransmittedBytesSent = members["retransmittedBytesSent"] as? BigInteger ?: BigInteger.ZERO,
      )
    }
  }

  /**
   * Gives loss as a percentage of packets received, not of packets expected, so 5 lost and 95
   * received gives about 5.26. Null input or zero received gives 0.0.
   */
  fun calculateLocalLostRate(inboundRtp: InboundRtp?): Double {
    return inboundRtp?.run {
      if (packetsReceived == 0L) {
        0.0
      } else {
        (packetsLost * 100.0) / packetsReceived
      }
    } ?: 0.0
  }

  fun calculateUploadBandwidth(prev: OutboundRtp?, current: OutboundRtp?): Double {
    return if (prev == null || current == null) 0.0 else calculateBandwidthKbits(
      prevTime = prev.timestampUs,
      curTime = current.timestampUs,
      prevBytes = prev.bytesSent,
      curBytes = current.bytesSent,
    )
  }

  fun calculateDownloadBandwidth(prev: InboundRtp?, current: InboundRtp?): Double {
    return if (prev == null || current == null) 0.0 else calculateBandwidthKbits(
      prevTime = prev.timestampUs,
      curTime = current.timestampUs,
      prevBytes = prev.bytesReceived,
      curBytes = current.bytesReceived,
    )
  }

  private fun calculateBandwidthKbits(prevTime: Long, curTime: Long, prevBytes: BigInteger, curBytes: BigInteger): Double {
    // Timestamps are in microseconds. A zero or negative gap returns 0.0, so the rate is never
    // divided by zero or flipped in sign.
    val timeDiff = curTime - prevTime
    if (timeDiff <= 0) {
      return 0.0
    }
    // For example, 250,000 bytes over 2,000,000 microseconds is 125,000 bytes per second, or 1000
    // kbit/s. A falling byte count is clamped to zero.
    val bytesDiff = (curBytes - prevBytes).toLong()
    // bytes per second divided by 125 gives kilobits per second
    return (max(0L, bytesDiff) / (timeDiff / 1_000_000.0)) / 125.0
  }

  /**
   * Matches an entry of any type by id, such as an OutboundRtp codecId. A missing payloadType or
   * clockRate becomes -1, and a missing mimeType stays null.
   */
  fun getCodecInfo(stats: RTCStatsReport, id: String): StatsCodecInfo? {
    val member = stats.statsMap.filter { (_, value) ->
      value.id == id
    }.values.firstOrNull() ?: return null
    return with(member) {
      StatsCodecInfo(
        id = id,
        payloadType = (members["payloadType"] as? Long)?.toInt() ?: -1,
        mimeType = members["mimeType"] as? String,
        clockRate = (members["clockRate"] as? Long)?.toInt() ?: -1
      )
    }
  }
}
