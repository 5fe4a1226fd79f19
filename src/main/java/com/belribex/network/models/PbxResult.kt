/*
 * Serializable envelope with a generic result, a type string and an optional reason that defaults
 * to null.
 */
package com.belribex.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PbxResult<T>(
    val result: T,
    val type: String,
    val reason: String? = null
)
