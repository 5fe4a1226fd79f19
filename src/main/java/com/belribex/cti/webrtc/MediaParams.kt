/*
 * Copies a Linphone call's video-enabled flag and video direction into an immutable value.
 */
package com.belribex.cti.webrtc

import org.linphone.core.CallParams
import org.linphone.core.MediaDirection

data class MediaParams(
    val videoEnabled: Boolean,
    val videoDirection: MediaDirection
) {
    companion object {
        /**
         * Reads both values at call time and does not track later changes.
         */
        fun fromCallParams(callParams: CallParams) = MediaParams(
            callParams.videoEnabled(),
            callParams.videoDirection
        )
    }
}
