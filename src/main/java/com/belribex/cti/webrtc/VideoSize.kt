package com.belribex.cti.webrtc

/**
 * Width and height of a video frame, as sent.
 */
data class VideoSize(val width: Int, val height: Int)
