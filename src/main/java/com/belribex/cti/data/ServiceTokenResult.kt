package com.belribex.cti.data

/**
 * The token that the auth service issues for one service (result of Token/<service>/).
 */
data class ServiceTokenResult(
    val token: String
)
