/*
 * Retrofit interface for the geo host. It has a token call and a reverse lookup that sends
 * latitude and longitude as strings, the "_" Long and headers.
 */
package com.belribex.cti.data.geo

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Query

internal interface GeoApi {

    /**
     * Same path and response type as AuthApi.obtainAccessToken, resolved against this client's
     * base URL.
     */
    @GET("/api/v2/Token/")
    fun obtainGeoToken(
            @Query("_") nocache: Long,
            @HeaderMap headers: Map<String, String>
    ): Single<AccessTokenResponse>

    @GET("/api/v2/location/latlng/address/")
    fun locationToAddress(
            @Query("lat") lat: String,
            @Query("lng") lng: String,
            @Query("_") nocache: Long,
            @HeaderMap headers: Map<String, String>
    ): Single<AddressResponse>
}
