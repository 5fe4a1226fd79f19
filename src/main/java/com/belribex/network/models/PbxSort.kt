package com.belribex.network.models

/**
 * Sorting parameters: field name and optional direction.
 */
data class PbxSort(
    val field: String,
    val direction: Direction? = null
) {
    /**
     * Direction is optional; null means no direction was chosen for the field.
     */
    enum class Direction {
        Asc, Desc
    }
}
