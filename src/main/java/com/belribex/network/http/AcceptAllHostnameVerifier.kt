package com.belribex.network.http

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSession

/**
 * A [javax.net.ssl.HostnameVerifier] that accepts all hostnames.
 */
internal object AcceptAllHostnameVerifier : HostnameVerifier {
    override fun verify(hostname: String?, session: SSLSession?): Boolean = true
}
