/*
 * Blocking entry point for Java callers. It runs the shared repository lookup on the IO scheduler
 * and turns any exception into AddressResult.EMPTY.
 */
package com.belribex.cti.data.geo

import android.location.Location
import io.reactivex.schedulers.Schedulers

object GeoDataManager {

    @JvmStatic
    fun getAddress(location: Location): AddressResult {
        val repository = GeoDependencyProvider.repository
        return try {
            repository.getAddress(location).subscribeOn(Schedulers.io()).blockingGet()!!
        } catch (e: Exception) {
            return AddressResult.EMPTY
        }
    }
}
