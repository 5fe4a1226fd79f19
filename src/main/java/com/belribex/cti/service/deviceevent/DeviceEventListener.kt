/*
 * Callback contract through which a list of device records arrives.
 */
package com.belribex.cti.service.deviceevent

interface DeviceEventListener {
    fun onDeviceEventReceived(callsInfo: List<DeviceInfo>)
}
