package com.belribex.cti.data.geo

/**
 * Pairs a type string with its TokenResult payload.
 */
data class TokenResponse(
    val type: String,
    val result: TokenResult
)
