/*
 * Holds the integer from the serialized "deleted" field as count.
 */
package com.belribex.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when "deleted" is absent, because count has no default value.
 */
@Serializable
class PbxDeleteCountResult(
    @SerialName("deleted") val count: Int
)
