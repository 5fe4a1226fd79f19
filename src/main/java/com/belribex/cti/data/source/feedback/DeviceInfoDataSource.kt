/*
 * Declares device, system and server connection details, all exposed as strings.
 */
package com.belribex.cti.data.source.feedback

interface DeviceInfoDataSource {
    val system: String
    val port: String
    val host: String
    val deviceModel: String
    val appVersion: String
}
