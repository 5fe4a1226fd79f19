/*
 * Retrofit endpoint that POSTs one event's map as the request body to v1/mobile.
 */
package com.belribex.cti.data.analytics

import retrofit2.http.Body
import retrofit2.http.POST

interface AnalyticsAPI {

    @POST("v1/mobile")
    suspend fun postEvent(@Body data: @JvmSuppressWildcards Map<String, Any>)

}
