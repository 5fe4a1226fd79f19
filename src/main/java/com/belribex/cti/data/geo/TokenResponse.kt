package com.belribex.cti.data.geo

import com.belribex.cti.data.ServiceTokenResult

/**
 * Pairs a type string with its ServiceTokenResult payload.
 */
data class TokenResponse(
    val type: String,
    val result: ServiceTokenResult
)
