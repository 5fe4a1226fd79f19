/*
 * Pairs a location with its address result, and emptiness depends only on the address result.
 */
package com.belribex.cti.data.geo

import android.location.Location

data class LocationAddressResult(val location: Location, val addressResult: AddressResult){
    fun isEmpty(): Boolean {
        return addressResult.isEmpty()
    }

    fun isNotEmpty(): Boolean {
        return addressResult.isNotEmpty()
    }
}
