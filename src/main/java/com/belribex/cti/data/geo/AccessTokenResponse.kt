/*
 * Response wrapper pairing a type string with an access/refresh token result.
 */
package com.belribex.cti.data.geo

import com.belribex.cti.data.AccessRefreshToken

data class AccessTokenResponse(
    val type: String,
    val result: AccessRefreshToken
)
