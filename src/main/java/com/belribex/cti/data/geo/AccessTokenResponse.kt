package com.belribex.cti.data.geo

/**
 * Gson fills these by property name, so renaming either field breaks parsing of token replies.
 */
data class AccessTokenResponse(
    val type: String,
    val result: AccessToken
)
