/*
 * Builds device details on every read: the OS release, manufacturer and model come from Build,
 * host and port come from LinphonePreferences with a null host read as empty, and the app version
 * is a fixed string.
 */
package com.belribex.cti.data.source.feedback

import android.os.Build
import org.linphone.LinphonePreferences

class DeviceInfoDataSourceImpl : DeviceInfoDataSource {
    override val system: String
        get() = "Android ${Build.VERSION.RELEASE}"
    override val port: String
        get() = LinphonePreferences.instance().currentPort
    override val host: String
        get() = LinphonePreferences.instance().currentHost ?: ""
    override val deviceModel: String
        get() = "${Build.MANUFACTURER.capitalize()} ${Build.MODEL}"
    override val appVersion: String
        get() = "5.20.7(52007)"
}
