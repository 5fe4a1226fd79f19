/*
 * Serializable holder for a single token string, decoded by kotlinx.serialization.
 */
package com.belribex.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PbxPersonalTokenResult(
    val token: String
)
