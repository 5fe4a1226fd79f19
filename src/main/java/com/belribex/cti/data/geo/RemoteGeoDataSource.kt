/*
 * Looks up an address for a location through a remote API. It first exchanges account credentials
 * for an access token, then that token for a geo token. getToken makes both token requests in
 * order and blocks until the geo token arrives. getAddress then sends the token as a Bearer
 * header, together with the coordinates and the current time.
 */
package com.belribex.cti.data.geo

import android.location.Location

import com.belribex.cti.App
import com.belribex.cti.data.PbxCredentials
import com.belribex.cti.data.remote.belribex.pbxLogin
import com.belribex.cti.util.getAccountCredentials

import io.reactivex.Single

class RemoteGeoDataSource : GeoDataSource {
    private val authApi = GeoDependencyProvider.authApi
    private val geoApi = GeoDependencyProvider.geoApi
    private val app = GeoDependencyProvider.app

    override fun getAddress(location: Location): Single<AddressResult> {
        val token = getToken(pbxLogin)

        // Without a token, the result is EMPTY and the geo API is not called.
        return if (token != null) {

            val queryMap = mapOf("Authorization" to "Bearer $token")

            geoApi.locationToAddress(
                location.latitude.toString(),
                location.longitude.toString(),
                System.currentTimeMillis(),
                queryMap
            ).map {
                it.result
            }
        } else {
            Single.just(AddressResult.EMPTY)
        }
    }

    /**
     * Blocks the caller until both token requests complete.
     */
    private fun getToken(pbxLogin: (PbxCredentials) -> String): String? = pbxLogin(app.getAccountCredentials())
        .let { mapOf("Authorization" to "Bearer $it") }
        .let { authApi.obtainAccessToken(System.currentTimeMillis(), it) }
        .flatMap {
            // The access token from the first call authorizes the geo token request.
            mapOf("Authorization" to "Bearer ${it.result.accessToken}")
                .let { authApi.obtainGeoToken(System.currentTimeMillis(), it) }
        }
        .map {
            it.result.token
        }
        .blockingGet()
}
