/*
 * The companion holds process-wide geo dependencies: the app instance, two DAOs, Retrofit clients
 * for the geo and auth hosts, and the shared repository. Each client has its own OkHttpClient,
 * logs at BASIC level, parses JSON with Gson and returns RxJava2 Singles.
 */
package com.belribex.cti.data.geo

import com.belribex.cti.App
import com.belribex.cti.data.room.GeoDataDAO
import com.belribex.cti.data.room.GeoLocationDAO
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal class GeoDependencyProvider {

    companion object {
        /**
         * Read once, when the companion is first initialised.
         */
        val app = App.getInstance()
        private const val geo = "https://geo.service.example"
        private const val auth = "https://auth.service.example"

        /**
         * These are lateinit, so they must be assigned before they are first read, or Kotlin
         * throws UninitializedPropertyAccessException.
         */
        lateinit var geoDataDao: GeoDataDAO
        lateinit var geoLocationDao: GeoLocationDAO

        /**
         * Built eagerly during companion initialisation, together with authApi.
         */
        val geoApi: GeoApi = Retrofit.Builder()
                .baseUrl(geo)
                .client(OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)).build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(GeoApi::class.java)

        val authApi: AuthApi = Retrofit.Builder()
                .baseUrl(auth)
                .client(OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)).build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(AuthApi::class.java)

        /**
         * Repository for geo data.
         */
        val repository: GeoDataRepository = GeoDataRepository()
    }
}
