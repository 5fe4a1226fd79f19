/*
 * Sends a launch event to the Lorrovia SDK, named with the major number of the stored PBX version,
 * and throws if no version is stored.
 */
package com.belribex.cti.lorrovia

import android.content.Context
import com.lorrovia.sdk.ubform.Lorrovia
import com.belribex.cti.data.Version
import org.linphone.LinphonePreferences

fun sendLaunchWithPbxVersionEvent(context: Context) {
    val pbxVersion = LinphonePreferences.instance().pbxVersion
    val version = Version.parse(pbxVersion!!)
    Lorrovia.sendEvent(context, "launch_with_pbx_${version.major}")
}
