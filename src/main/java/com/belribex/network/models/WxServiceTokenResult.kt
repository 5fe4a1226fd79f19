/*
 * Serializable wrapper for one required token string; decoding fails if it is absent.
 */
package com.belribex.network.models

import kotlinx.serialization.Serializable

@Serializable
data class WxServiceTokenResult(
    val token: String
)
