/*
 * Resolves a location to an address from local storage. It first checks the stored geo location
 * and, if that is missing or not close, scans all stored geo data. A match found in the geo data
 * then becomes the stored geo location. Each write clears the geo location table first and blocks
 * the calling thread until it finishes.
 */
package com.belribex.cti.data.geo

import android.location.Location

import com.belribex.cti.data.room.GeoData
import com.belribex.cti.data.room.GeoLocation

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

class LocalGeoDataSource : GeoDataSource {
    private val geoLocationDao = GeoDependencyProvider.geoLocationDao
    private val geoDataDao = GeoDependencyProvider.geoDataDao

    override fun getAddress(location: Location): Single<AddressResult> {
        return getLocation(location).flatMap { it ->
            if (it.isEmpty()) {
                // After a non-empty result from the geo data, the match replaces the stored geo
                // location, blocking inside the stream until the write completes.
                getData(location).doAfterSuccess { result ->
                    if (result.isNotEmpty()) putNewGeoLocation(result.toGeoData().toGeoLocation())
                }.map { res ->
                    res.addressResult
                }
            } else {
                Single.just(it.addressResult)
            }
        }
    }

    fun putLocationAndData(geoData: GeoData) {
        // Clearing first means the inserted location is the only geo location left, and the three
        // writes run in this order.
        geoLocationDao.clear().andThen(geoLocationDao.insert(geoData.toGeoLocation()))
            .andThen(geoDataDao.insert(geoData))
            .subscribeOn(Schedulers.io()).blockingAwait()
    }

    fun putNewGeoLocation(geoLocation: GeoLocation) {
        geoLocationDao.clear().andThen(geoLocationDao.insert(geoLocation))
            .subscribeOn(Schedulers.io())
            .blockingAwait()
    }

    /**
     * A location that is not close and no stored location both give an EMPTY result.
     */
    private fun getLocation(location: Location): Single<LocationAddressResult> {
        return geoLocationDao.get()
            .map {
                if (it.isCloseTo(location))
                    it.toLocationAddressResult()
                else
                    AddressResult.EMPTY.toLocationAddressResult()
            }
            .switchIfEmpty(Single.just(AddressResult.EMPTY.toLocationAddressResult()))
    }

    private fun getData(location: Location): Single<LocationAddressResult> {
        return geoDataDao.getAll()
            .map {
                // The first close entry wins, in the order returned by getAll.
                val data = it.firstOrNull { data -> data.isCloseTo(location) }

                data?.toLocationAddressResult() ?: AddressResult.EMPTY.toLocationAddressResult()
            }
            .switchIfEmpty(Single.just(AddressResult.EMPTY.toLocationAddressResult()))
    }
}
