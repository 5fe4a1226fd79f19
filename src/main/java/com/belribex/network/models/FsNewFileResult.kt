/*
 * Holds a created file's id and its JSON "url" as uploadUrl.
 */
package com.belribex.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FsNewFileResult(
    val id: String,
    @SerialName("url") val uploadUrl: String
)
