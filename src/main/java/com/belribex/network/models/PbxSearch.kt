/*
 * Pairs search text with an optional set of fields; @JvmOverloads lets Java callers omit the set,
 * which then stays null.
 */
package com.belribex.network.models

data class PbxSearch<T> @JvmOverloads constructor(
    val text: String,
    val searchFields: Set<T>? = null
)
