/*
 * Token pair whose expiry counts from dateMillis: the access token expires after 172,800,000 ms (2
 * days) and the refresh token after 604,800,000 ms (7 days).
 */
package com.belribex.cti.data

data class AccessRefreshToken(
    val accessToken: String,
    val refreshToken: String
) {

    companion object {
        const val ACCESS_TOKEN_LIFETIME = 86400 * 2L * 1000 // 2 days
        const val REFRESH_TOKEN_LIFETIME = 86400 * 7L * 1000 // week
    }

    /**
     * While this stays 0, both checks report expired.
     */
    var dateMillis: Long = 0
    val isAccessTokenExpired: Boolean
        get() = System.currentTimeMillis() - dateMillis >= ACCESS_TOKEN_LIFETIME

    val isRefreshTokenExpired: Boolean
        get() = System.currentTimeMillis() - dateMillis >= REFRESH_TOKEN_LIFETIME
}
