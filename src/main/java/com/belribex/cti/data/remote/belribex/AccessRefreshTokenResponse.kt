/*
 * Response body pairing a type string with an AccessRefreshToken result.
 */
package com.belribex.cti.data.remote.belribex

import com.belribex.cti.data.AccessRefreshToken

data class AccessRefreshTokenResponse(
    val type: String,
    val result: AccessRefreshToken
)
