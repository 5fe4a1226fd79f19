/*
 * Declares three modes, Off, ForceEnabled and ForceDisabled, with no behaviour attached here.
 */
package com.belribex.cti.webrtc.test

enum class WebRtcTestMode {
    Off,
    ForceEnabled,
    ForceDisabled
}
