/*
 * Builds an action sheet for continuing the current call on another device. It lists one button
 * per device from the Linphone manager's device info, non-web devices first and web devices after,
 * then an "any" button. A device button sends that device's id to the observer service. The "any"
 * button sends the current call's channel and extension instead.
 */
package com.belribex.cti.ui.incall

import androidx.fragment.app.Fragment
import com.belribex.R
import com.belribex.cti.core.ui.ActionSheetDialogBuilder
import com.belribex.cti.service.ObserverService
import com.belribex.cti.service.deviceevent.DeviceInfoGroups
import com.belribex.cti.service.deviceevent.groupDevicesByWebAndNotWeb
import org.linphone.CTICall
import org.linphone.LinphoneManager

fun buildCallContinuityActionSheetDialog(
    fragment: Fragment,
    currentCall: CTICall,
    showCurrentDevice: Boolean
): ActionSheetDialogBuilder {
    return ActionSheetDialogBuilder(fragment)
        .title(fragment.getString(R.string.continue_call_on))
        .cancelButton().apply {
            // `showCurrentDevice` is passed to the grouping, which decides the two device lists.
            val devicesGroup: DeviceInfoGroups = groupDevicesByWebAndNotWeb(
                LinphoneManager.getInstance().devicesInfo,
                showCurrentDevice
            )

            // Non-web devices are added first, so they appear above the web devices.
            devicesGroup.notWebDevices.forEach {
                defaultButton(it.userFriendlyName) {
                    sendContinuityCall(it.id)
                }
            }

            devicesGroup.webDevices.forEach {
                defaultButton(it.userFriendlyName) {
                    sendContinuityCall(it.id)
                }
            }

            // Uses the current call's info rather than a device id, leaving the choice of device
            // to the receiving side.
            defaultButton(fragment.getString(R.string.any)) {
                try {
                    // With no service instance, the tap does nothing. Any exception is printed,
                    // not propagated, so the dialog callback cannot crash.
                    if (ObserverService.instance != null) {
                        val callInfo = currentCall.callInfoPtr
                        ObserverService.instance
                            .sendContinuityCallToAnyEvent(
                                callInfo.channel,
                                callInfo.getExtension()
                            )
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
}

/**
 * Sends a continuity request for one device id; it does nothing when no service instance exists.
 */
private fun sendContinuityCall(deviceId: String) {
    try {
        if (ObserverService.instance != null) {
            ObserverService.instance.sendContinuityCallWithDeviceIdEvent(deviceId)
        }
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
    }
}
