/*
 * Lists the media directions that count as sending: SendOnly and SendRecv.
 */
@file:JvmName("WebRtcCallControllerKt")

package com.belribex.cti.webrtc

import org.linphone.core.MediaDirection

internal val SENDING_DIRECTIONS = arrayOf(MediaDirection.SendOnly, MediaDirection.SendRecv)
