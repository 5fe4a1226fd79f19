/*
 * String helpers over SDP text: each splits the SDP into lines and matches line prefixes such as
 * a=candidate, m=audio or m=video. Rewriting functions rejoin lines with CRLF; the rest only test
 * the text, and no state is kept.
 */
package com.belribex.cti.webrtc

import org.linphone.core.MediaDirection
import org.webrtc.IceCandidate

object SdpUtils {
    fun dropLoopbackCandidates(sdp: String): String {
        val regex = "127.0.0.1\\s\\d{3,5}\\s".toRegex()
        val lines = sdp.lines().filterNot { it.startsWith("a=candidate") && regex.containsMatchIn(it) }
        return lines.joinToString("\r\n")
    }

    fun isSdp(sdp: String?) = sdp?.startsWith("v=0") ?: false
    fun isBundle(sdp: String) = sdp.contains("a=group:BUNDLE")
    fun isNotBundle(sdp: String) = !isBundle(sdp)
    fun areCompatible(sdp: String, otherSdp: String) = (isBundle(sdp) && isBundle(otherSdp)) || (!isBundle(sdp) && !isBundle(otherSdp))
    fun areNotCompatible(sdp: String, otherSdp: String) = !areCompatible(sdp, otherSdp)
    /**
     * Compares the first a=fingerprint lines and the first four tokens of the m=audio lines; a
     * null SDP or a missing line gives false.
     */
    fun areEquals(sdp: String?, otherSdp: String?): Boolean {
        if (sdp == null || otherSdp == null) return false

        val fingerprint = sdp.lines().firstOrNull { it.startsWith("a=fingerprint") } ?: return false
        val otherFingerprint = otherSdp.lines().firstOrNull { it.startsWith("a=fingerprint") } ?: return false

        val audio = sdp.lines().firstOrNull { it.startsWith("m=audio") }?.split(" ")?.take(4) ?: return false
        val otherAudio = otherSdp.lines().firstOrNull { it.startsWith("m=audio") }?.split(" ")?.take(4) ?: return false

        return fingerprint == otherFingerprint && audio == otherAudio
    }

    fun hasMedia(sdp: String, media: String) = sdp.lines().any { it.startsWith("m=$media") }

    /**
     * Takes the first direction word at or after the first m=<media> line, even past the next m=
     * line; its array index goes to MediaDirection.fromInt, so sendonly gives fromInt(1). No match
     * yields Invalid.
     */
    fun getMediaDirection(sdp: String, media: String): MediaDirection {
        val mediaDirections: Array<String> = arrayOf("inactive", "sendonly", "recvonly", "sendrecv")
        val lines = sdp.trim().lines()
        val index = lines.indexOfFirst { it.startsWith("m=$media") }
        val stream = if (index < 0) emptyList() else lines.drop(index)
        val enabled = stream.map { it.split("=")[1] }.firstOrNull { mediaDirections.contains(it) }
        return enabled?.let { MediaDirection.fromInt(mediaDirections.indexOf(enabled)) } ?: MediaDirection.Invalid
    }

    /**
     * The section is concatenated as is, so the input must already end with CRLF.
     */
    fun addVideoLinesIfRequired(sdp: String): String {
        return if (hasMedia(sdp, "video")) sdp
        else sdp + "m=video 0 RTP/SAVPF 0\r\nc=IN IP4 0.0.0.0\r\na=rtcp:1 IN IP4 0.0.0.0\r\na=mid:video\r\na=inactive\r\na=rtcp-mux\r\n"
    }

    fun isRelayCandidate(candidate: IceCandidate): Boolean {
        return candidate.sdp.contains("typ relay")
    }

    /**
     * Payload types start at the fourth token: m=video 9 UDP/TLS/RTP/SAVPF 96 gives true.
     */
    fun isVideoEnabled(sdp: String): Boolean {
        val videoLine = sdp.lines().firstOrNull { it.startsWith("m=video") } ?: return false
        val payloads = videoLine.split(" ").drop(3).map { it.toInt() }
        // Dynamic payload types start at 96
        return payloads.any { it >= 96 }
    }

    /**
     * Direction attributes before the first m=video become a=sendonly, those after become
     * a=inactive; without video every line counts as audio.
     */
    fun makePauseSdp(sdp: String): String {
        val directions = arrayOf("sendonly", "recvonly", "sendrecv")
        val lines = sdp.lines()

        val audioLines = lines.takeWhile { !it.startsWith("m=video") }.map {
            if(it.contains("=") && directions.contains(it.split("=")[1])) "a=sendonly" else it
        }

        val videoLines = lines.dropWhile { !it.startsWith("m=video") }.map {
            if(it.contains("=") && directions.contains(it.split("=")[1])) "a=inactive" else it
        }

        return (audioLines + videoLines).joinToString("\r\n")
    }
}
