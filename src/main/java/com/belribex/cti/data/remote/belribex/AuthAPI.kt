/*
 * Declares Retrofit suspend calls to the auth service: one trades a PBX token for access and
 * refresh tokens, the other trades an access token for one subdomain's token.
 */
package com.belribex.cti.data.remote.belribex

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

interface AuthAPI
{
    @GET("Token/")
    suspend fun getAccessToken(@Header("Authorization") pbxAuthToken: String): AccessRefreshTokenResponse

    @GET("Token/{serviceSubDomain}/")
    suspend fun getServiceAccessToken(@Path("serviceSubDomain") serviceSubDomain: String, @Header("Authorization") accessToken: String): ServiceTokenResponse
}
