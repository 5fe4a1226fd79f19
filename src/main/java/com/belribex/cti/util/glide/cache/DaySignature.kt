/*
 * Time key that changes once per local calendar day, computed lazily on first read, so an instance
 * keeps the day it was first used.
 */
package com.belribex.cti.util.glide.cache

import java.util.Calendar

class DaySignature : TimeSignature() {

    override val signature: Int by lazy {
        buildAndGetSignature()
    }

    private fun buildAndGetSignature(): Int {
        with(Calendar.getInstance()) {
            // Calendar months are zero-based, hence the +1.
            return get(Calendar.YEAR) * 10000 + (get(Calendar.MONTH) + 1) * 100 + get(
                Calendar.DAY_OF_MONTH
            )
        }
    }

    override fun toString() = signature.toString()
}
