/*
 * Lists the device's non-loopback IPv4 addresses.
 */
package com.belribex.cti.ui.feedback

import java.net.NetworkInterface

object FeedbackUtils {
    /**
     * Addresses containing a colon (IPv6) are dropped. Any exception gives an empty list.
     */
    fun getDeviceIPs(): List<String> = runCatching {
        val networkInterfaces = NetworkInterface.getNetworkInterfaces()
        networkInterfaces.asSequence().flatMap { it.inetAddresses.asSequence() }
            .filterNot { it.isLoopbackAddress }.mapNotNull { it.hostAddress }
            .filterNot { it.contains(":") }.toList()
    }.getOrElse { emptyList() }
}
