package com.belribex.cti.data

/**
 * @property [token] Encoded token
 * @property [version] Version number
 * @property [expire] Expiration timestamp in seconds
 */
data class ResourceToken(
    val token: String,
    val version: Int,
    val expire: Long
) {
    /**
     * expire is in seconds, so 1000 becomes 1,000,000 ms. The token counts as expired at that
     * exact instant.
     */
    fun isExpired() = (System.currentTimeMillis() - expire * 1000) >= 0
}
