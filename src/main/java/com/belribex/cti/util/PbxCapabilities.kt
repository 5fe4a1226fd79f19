/*
 * Decides whether WebRTC is available by parsing the PBX version stored in Linphone preferences
 * and comparing it against WEBRTC_PBX_VERSION.
 */
package com.belribex.cti.util

import com.belribex.cti.data.Version
import kotlin.jvm.JvmStatic
import org.linphone.LinphonePreferences

object PbxCapabilities {
    private val linphonePreferences: LinphonePreferences = LinphonePreferences.instance()

    @JvmStatic
    fun webRtcSupported(): Boolean {
        val pbxVersion = linphonePreferences.getPBXVersion()
        return Version.parse(pbxVersion) >= WEBRTC_PBX_VERSION
    }
}
