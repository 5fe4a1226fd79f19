/*
 * Time key for the local minute, computed lazily on first read and then fixed for that instance.
 */
package com.belribex.cti.util.glide.cache

import java.util.Calendar

class MinuteSignature : TimeSignature() {

    override val signature: Int by lazy {
        buildAndGetSignature()
    }

    private fun buildAndGetSignature(): Int {
        with(Calendar.getInstance()) {
            // Packs month, day, hour and minute into decimal digit pairs; the year is left out, so
            // the same minute a year apart gives the same value.
            return (get(Calendar.MONTH) + 1) * 1000000 + get(Calendar.DAY_OF_MONTH) * 10000 + get(
                Calendar.HOUR_OF_DAY
            ) * 100 + get(Calendar.MINUTE)
        }
    }

    override fun toString() = signature.toString()
}
