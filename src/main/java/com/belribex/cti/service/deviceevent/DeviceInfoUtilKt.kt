/*
 * Drops devices without a display label, drops those that are the current device unless
 * includeCurrentDevice is true, then splits the rest by isWebClient.
 */
@file:JvmName("DeviceInfoUtilKt")

package com.belribex.cti.service.deviceevent

fun groupDevicesByWebAndNotWeb(
    devices: List<DeviceInfo>?,
    includeCurrentDevice: Boolean
): DeviceInfoGroups {
    // A null list yields two empty groups; isCurrentDevice may run twice per device.
    val devicesWithUserFriendlyName = devices
        ?.filter { it.userFriendlyName.isNotEmpty() }
        ?.filter { it.isCurrentDevice().not() || it.isCurrentDevice() && includeCurrentDevice } ?: listOf()
    val groupDevices = devicesWithUserFriendlyName.groupBy { it.isWebClient() }

    val webDevices = groupDevices[true] ?: listOf()
    val notWebDevices = groupDevices[false] ?: listOf()
    return DeviceInfoGroups(notWebDevices, webDevices)
}
