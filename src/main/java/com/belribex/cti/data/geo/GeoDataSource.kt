package com.belribex.cti.data.geo

import android.location.Location
import io.reactivex.Single

/**
 * An empty result from the local source makes the repository query the remote one.
 */
interface GeoDataSource {

    /**
     * Get address for the given location.
     */
    fun getAddress(location: Location): Single<AddressResult>
}
