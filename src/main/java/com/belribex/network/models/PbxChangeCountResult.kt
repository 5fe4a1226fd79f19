/*
 * Reads the JSON "changed" number into count as an Int.
 */
package com.belribex.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class PbxChangeCountResult(
    @SerialName("changed") val count: Int
)
