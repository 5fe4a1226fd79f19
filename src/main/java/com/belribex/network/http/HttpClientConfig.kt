/*
 * Client options; certificate validation defaults to on, service name to null.
 */
package com.belribex.network.http

internal data class HttpClientConfig(
    val debug: Boolean = false,
    val certificateValidationEnabled: Boolean = true,
    val serviceName: String? = null,
)
