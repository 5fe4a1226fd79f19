/*
 * Holds one remote and one local geo data source, each created lazily on first access.
 */
package com.belribex.cti.data.geo

internal object GeoDataSourceProvider {

    val REMOTE by lazy { RemoteGeoDataSource() }

    val LOCAL by lazy { LocalGeoDataSource() }
}
