/*
 * Builds the HTTP stack for remote calls: createOkHttpClient gives a client with 30-second connect
 * and read timeouts that logs through OkHttpLogger, and createRetrofit wraps a given client and
 * base URL with Gson body conversion and RxJava2 call adapters.
 */
package com.belribex.cti.data.remote.belribex

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

fun createOkHttpClient(): OkHttpClient {
    val okHttpLoggingInterceptor = HttpLoggingInterceptor(
        OkHttpLogger()
    )
    okHttpLoggingInterceptor.apply {
        // BODY level logs headers and full bodies of every request and response.
        level = HttpLoggingInterceptor.Level.BODY
    }
    return OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(okHttpLoggingInterceptor)
        .build()
}

fun createRetrofit(okHttpClient: OkHttpClient, url: String): Retrofit {
    val retrofitBuilder = Retrofit.Builder()
        .baseUrl(url)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
    return retrofitBuilder.build()
}
