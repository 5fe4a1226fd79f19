/*
 * Holds the minimum PBX version at which PbxCapabilities.webRtcSupported returns true.
 */
@file:JvmName("PbxCapabilitiesKt")

package com.belribex.cti.util

import com.belribex.cti.data.Version

internal val WEBRTC_PBX_VERSION = Version.parse("5.01.20200324.2")
