/*
 * Retrofit interface for the auth host's token endpoints. Each call sends a Long as the "_" query
 * parameter plus the caller's headers, and returns an Rx Single.
 */
package com.belribex.cti.data.geo

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Query

internal interface AuthApi {

    @GET("/api/v2/Token/")
    fun obtainAccessToken(
        @Query("_") nocache: Long,
        @HeaderMap headers: Map<String, String>
    ): Single<AccessTokenResponse>

    @GET("/api/v2/Token/geo/")
    fun obtainGeoToken(
        @Query("_") nocache: Long,
        @HeaderMap headers: Map<String, String>
    ): Single<TokenResponse>
}
