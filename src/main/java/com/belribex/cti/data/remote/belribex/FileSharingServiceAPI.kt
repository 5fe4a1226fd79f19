/*
 * Declares suspend calls to the file-sharing service that trade a service auth token for either
 * access and refresh tokens or a resource token.
 */
package com.belribex.cti.data.remote.belribex

import retrofit2.http.GET
import retrofit2.http.Header

interface FileSharingServiceAPI
{
    @GET("Token/")
    suspend fun getAccessToken(@Header("Authorization") serviceAuthToken: String): AccessRefreshTokenResponse

    @GET("File/ResourceToken/")
    suspend fun getResourceToken(@Header("Authorization") serviceAuthToken: String): ResourceTokenResponse
}
