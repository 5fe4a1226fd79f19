/*
 * Pairs each mode with a fixed integer, kept in linphoneValue.
 */
package com.belribex.cti.data.config

enum class TurnMode(val linphoneValue: Int) {
    Auto(0),
    On(1),
    Off(2),
}
