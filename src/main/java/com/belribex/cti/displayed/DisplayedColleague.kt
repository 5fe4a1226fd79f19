/*
 * Pairs an extension with a date, but ordering, equality and hashing all use the extension alone,
 * so the date is ignored.
 */
package com.belribex.cti.displayed

import java.util.Date

class DisplayedColleague(
    val extension: String,
    val date: Date
) : Comparable<DisplayedColleague> {

    override fun compareTo(other: DisplayedColleague): Int {
        // Plain string order, so "10" sorts before "9".
        return extension.compareTo(other.extension)
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        if (other !is DisplayedColleague) {
            return false
        }

        // Two instances with the same extension but different dates count as equal.
        return extension == other.extension
    }

    // Must only use the fields compared in equals
    override fun hashCode(): Int {
        return extension.hashCode()
    }
}
