/*
 * Device lists from groupDevicesByWebAndNotWeb, split on isWebClient.
 */
package com.belribex.cti.service.deviceevent

data class DeviceInfoGroups(
    val notWebDevices: List<DeviceInfo>,
    val webDevices: List<DeviceInfo>
)
