/*
 * Pairs a timestamp with a name that defaults to empty.
 */
package com.belribex.cti.data

data class NameTimeData @JvmOverloads constructor(val time: Long, var name: String = "")
