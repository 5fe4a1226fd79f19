/*
 * Decodes a records list of any serializable type alongside an Int total.
 */
package com.belribex.network.models

import kotlinx.serialization.Serializable

@Serializable
data class ListResult<T>(
    val records: List<T>,
    val total: Int
)
