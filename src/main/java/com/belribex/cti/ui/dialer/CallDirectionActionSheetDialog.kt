/*
 * Builds an action sheet in which every button except cancel stores a call type in
 * LinphonePreferences when tapped. The VoIP button appears only when SIP disable mode is off.
 * Callback and direct call buttons are always added. Per-device and "any" buttons are added only
 * outside offline mode. Device buttons come from LinphoneManager's device list and store type 6
 * together with the chosen device; the "any" button stores type 7.
 */
package com.belribex.cti.ui.dialer

import androidx.fragment.app.Fragment
import com.belribex.R
import com.belribex.cti.core.ui.ActionSheetDialogBuilder
import com.belribex.cti.service.deviceevent.DeviceInfo
import com.belribex.cti.service.deviceevent.groupDevicesByWebAndNotWeb
import org.linphone.LinphoneManager
import org.linphone.LinphonePreferences

/**
 * The cancel button is added first; the apply block then adds the call-type buttons in the order
 * of these calls.
 */
fun buildCallDirectionActionSheetDialog(fragment: Fragment): ActionSheetDialogBuilder = ActionSheetDialogBuilder(fragment).cancelButton().apply {
    if (!LinphonePreferences.instance().isSipDisableMode) {
        val contentDescriptionCallTypeVoip =
                fragment.getString(R.string.content_description_call_type_voip)

        // VoIP call type
        defaultButton(contentDescriptionCallTypeVoip) {
            LinphonePreferences.instance().setCallTupe(2)
        }
    }
    val calbackCallDirectionName: String = fragment.getString(R.string.callback)
    // Callback call type
    defaultButton(calbackCallDirectionName) {
        LinphonePreferences.instance().setCallTupe(3)
    }
    fragment.getString(R.string.direct_call).let { directCallName ->
        // Direct call type
        defaultButton(directCallName) {
            LinphonePreferences.instance().setCallTupe(4)
        }
    }

    if (!LinphonePreferences.instance().isOfflineMode) {
        addCallContinuityDevices(fragment)
    }
}

private fun ActionSheetDialogBuilder.addCallContinuityDevices(fragment: Fragment) {
    // Call continuity on a specific device
    fun setCallTypeDevice(info: DeviceInfo) {
        // Type 6 is always written together with the id and friendly name of the tapped device.
        LinphonePreferences.instance().setCallTupe(6)
        LinphonePreferences.instance().setGenerateCallTypeDeviceId(info.id)
        LinphonePreferences.instance().setGenerateCallTypeDeviceName(info.userFriendlyName)
    }

    // Devices that are not web are added before web devices; the false argument is passed through
    // unchanged.
    val deviceGroups = groupDevicesByWebAndNotWeb(LinphoneManager.getInstance().devicesInfo, false)

    deviceGroups.notWebDevices.forEach { info ->
        fragment.apply {
            val deviceTitle: String = info.userFriendlyName

            defaultButton(deviceTitle) { setCallTypeDevice(info) }
        }
    }
    deviceGroups.webDevices.forEach { info ->
        fragment.apply {
            val deviceTitle: String = info.userFriendlyName
            defaultButton(deviceTitle) { setCallTypeDevice(info) }
        }
    }
    // The "any" button is added after all device buttons, even when the device list is empty.
    fragment.getString(R.string.any).let { anyName ->
        // Call continuity on any device
        defaultButton(anyName) {
            LinphonePreferences.instance().setCallTupe(7)
        }
    }
}
