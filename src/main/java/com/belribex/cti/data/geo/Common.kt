/*
 * Converts between API address results, LocationAddressResult and the Room GeoData and GeoLocation
 * rows, and tests whether a stored row lies within 10 km of a location. Saving goes through
 * toGeoData, which stamps the current user and time. Reading back goes through toAddressResult,
 * which blanks some fields, so round trips lose data.
 */
package com.belribex.cti.data.geo

import android.location.Location
import com.belribex.cti.App
import com.belribex.cti.data.room.GeoData
import com.belribex.cti.data.room.GeoLocation

internal fun AddressResult.toLocationAddressResult(): LocationAddressResult {
    // The Location keeps its default coordinates, so the result carries no real position.
    val location = Location("")
    return LocationAddressResult(location, this)
}

internal fun LocationAddressResult.toGeoData(): GeoData {
    val lat = location.latitude
    val lon = location.longitude
    // The account is read when this conversion runs, not when the location was captured.
    val accountId = App.getInstance().currentUID
    val address: String = addressResult.full_address
    val route = addressResult.route
    val locality = addressResult.locality
    val country = addressResult.country
    val areaLevel1 = addressResult.administrative_area_level_1
    val areaLevel2 = addressResult.administrative_area_level_2
    val postalCode = addressResult.postal_code
    // The timestamp is the time of conversion, in epoch milliseconds.
    val timestamp = System.currentTimeMillis()

    return GeoData(0, lat, lon, accountId, address, route, locality, country, areaLevel1, areaLevel2, postalCode, timestamp)
}

internal fun GeoData.toAddressResult(): AddressResult {
    // Route and locality come back blank, so a GeoData round trip keeps only the full address, the
    // area levels, the country and the postal code.
    return AddressResult(address, "", "", areaLevel2, areaLevel1, country, postalCode)
}

internal fun GeoData.toLocationAddressResult(): LocationAddressResult {
    val location = Location("").apply {
        latitude = lat
        longitude = lon
    }

    val addressResult = toAddressResult()

    return LocationAddressResult(location, addressResult)
}

internal fun GeoLocation.toAddressResult(): AddressResult {
    // Unlike the GeoData version, this keeps locality, but route is still blank.
    return AddressResult(address, "", locality, areaLevel2, areaLevel1, country, postalCode)
}

internal fun GeoLocation.toLocationAddressResult(): LocationAddressResult {
    val location = Location("").apply {
        latitude = lat
        longitude = lon
    }

    val addressResult = toAddressResult()

    return LocationAddressResult(location, addressResult)
}

internal fun GeoData.isCloseTo(location: Location): Boolean {
    // Take a point with the same lon/lat, examine if distance close to 10km to the given Location
    val point = Location("")
    point.longitude = lon
    point.latitude = lat

    // distanceTo returns metres, so the threshold is 10,000 m and strictly less than it. A row
    // 9,999 m away is close, and one exactly 10,000 m away is not.
    return point.distanceTo(location) < 10.0 * 1000.0
}

internal fun GeoLocation.isCloseTo(location: Location): Boolean {
    // Take a point with the same lon/lat, examine if distance close to 10km to the given Location
    val point = Location("")
    point.longitude = lon
    point.latitude = lat

    return point.distanceTo(location) < 10.0 * 1000.0
}

/**
 * A field-by-field copy that keeps the existing row id.
 */
internal fun GeoData.toGeoLocation(): GeoLocation {
    return GeoLocation(
        id,
        lat,
        lon,
        accountId,
        address,
        route,
        locality,
        country,
        areaLevel1,
        areaLevel2,
        postalCode,
        timestamp)
}
