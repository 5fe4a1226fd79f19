/*
 * Holds one resolved address as seven string fields, and emptiness is judged by full_address
 * alone.
 */
package com.belribex.cti.data.geo

data class AddressResult (
    val full_address: String,
    val route: String,
    val locality: String,
    val administrative_area_level_2: String,
    val administrative_area_level_1: String,
    val country: String,
    val postal_code: String
) {
    companion object {
        val EMPTY = AddressResult("", "", "", "", "", "", "")
    }

    /**
     * A result with other fields filled but a blank full_address still counts as empty.
     */
    fun isEmpty() = full_address.isEmpty()
    fun isNotEmpty() = !isEmpty()
}
