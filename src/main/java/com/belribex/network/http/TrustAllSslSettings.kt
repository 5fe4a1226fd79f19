package com.belribex.network.http

import javax.net.ssl.SSLContext

/**
 * TLS factory settings for unsecure client.
 */
internal object TrustAllSslSettings {
    fun sslContext(): SSLContext {
        return SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(TrustAllTrustManager), null)
        }
    }
}
