/*
 * Cache-first address lookup. It asks the local source, goes to the remote one only when the
 * cached result is empty, and writes non-empty remote results back to the cache.
 */
package com.belribex.cti.data.geo

import android.location.Location
import io.reactivex.Single

class GeoDataRepository {

    fun getAddress(location: Location): Single<AddressResult> {
        val addr = GeoDataSourceProvider.LOCAL.getAddress(location)
        return addr.flatMap { addrResult ->
            if (addrResult.isEmpty()) {
                // If the local Single fails, the error propagates without trying remote. An empty
                // remote result is returned uncached, so the next lookup goes remote again.
                GeoDataSourceProvider.REMOTE.getAddress(location)
                    .doAfterSuccess { remoteResult ->
                        if (remoteResult.isNotEmpty()) {
                            // Save remote result into cache too.
                            val locAddr = LocationAddressResult(location, remoteResult)
                            // This runs after the remote result is emitted, so the caller gets it
                            // regardless of the save.
                            GeoDataSourceProvider.LOCAL.putLocationAndData(locAddr.toGeoData())
                        }
                    }
            } else {
                Single.just(addrResult)
            }
        }
    }
}
