/*
 * Maps each signalling state (Error, Offer, Answer) to a fixed integer: 0, 1 or 2.
 */
package com.belribex.cti.webrtc

enum class LinphoneFlag(val intValue: Int) {
    Error(0), Offer(1), Answer(2)
}
