package com.belribex.network.models

import kotlinx.serialization.Serializable

/**
 * Body of a 403 answer; localizedErrorText, when present, is shown to the user as is.
 */
@Serializable
data class ErrorResult(
    val localizedErrorText: String? = null,
)
