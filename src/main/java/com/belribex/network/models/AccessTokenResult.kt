package com.belribex.network.models

import kotlinx.serialization.Serializable

@Serializable
data class AccessTokenResult(
    val accessToken: String,
    val refreshToken: String,
)
