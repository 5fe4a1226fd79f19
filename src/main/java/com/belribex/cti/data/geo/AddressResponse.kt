/*
 * Response wrapper pairing a type string with a single AddressResult payload.
 */
package com.belribex.cti.data.geo

data class AddressResponse (
    val type: String,
    val result: AddressResult
)
