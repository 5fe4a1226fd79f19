/*
 * Parses dotted version strings with an optional "~" commit suffix into integer segments and
 * orders them numerically. Shorter versions are padded with zeros when compared.
 */
package com.belribex.cti.data

class Version private constructor(private val version: String) : Comparable<Version> {
    companion object {
        @JvmStatic
        fun parse(version: String) = Version(version)
    }

    val versionWithoutCommitRef: String = version.substringBefore("~")
    /**
     * Non-numeric segments count as 0, so "1.x" gives [1, 0].
     */
    private val segments = versionWithoutCommitRef.split(".").map { it.toIntOrNull() ?: 0 }

    val major: Int = segments.getOrNull(0) ?: 0
    val minor: Int = segments.getOrNull(1) ?: 0
    val build: Int = segments.getOrNull(2) ?: 0
    val patch: Int = segments.getOrNull(3) ?: 0
    val commitRef: String = version.substringAfter("~")

    override fun toString(): String = version

    // Pads the shorter segment list with zeros and compares segment by segment
    override fun compareTo(other: Version): Int =
        (if (segments.size < other.segments.size) segments + IntArray(other.segments.size - segments.size).toList() else segments).zip(
            if (other.segments.size < segments.size) other.segments + IntArray(segments.size - other.segments.size).toList() else other.segments
        ).fold(0) { r, (a, b) -> if (r == 0) a.compareTo(b) else r }

    /**
     * Uses the segment lists only and ignores the commit ref; lists of different lengths are
     * unequal without the padding compareTo applies.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Version
        return segments == other.segments
    }

    override fun hashCode() = segments.hashCode()
}
