/*
 * Singleton that builds one shared OkHttpClient and creates Retrofit clients from it for the
 * feedback, auth and file-sharing services, exposing each as a typed API. Object properties
 * initialise top to bottom, so okHttp must stay above every property that uses it.
 */
package com.belribex.cti.data.remote.belribex

import okhttp3.OkHttpClient

import retrofit2.Retrofit

@Suppress("SpellCheckingInspection")
object RetrofitsManager
{
    private const val DOMAIN = "cti-vendor.example"
    private const val API_VERSION = "/api/v2/"
    private const val API_VERSION_2 = "/api/v2/"
    const val AUTH_SERVICE_SUBDOMAIN = "auth"
    const val FS_SERVICE_SUBDOMAIN = "fs"
    // Each endpoint ends in a slash, which Retrofit needs so relative paths like Token/ append
    // after the version.
    private const val AUTH_ENDPOINT = "https://$AUTH_SERVICE_SUBDOMAIN.$DOMAIN$API_VERSION"
    private const val FS_SERVICE_ENDPOINT = "https://$FS_SERVICE_SUBDOMAIN.$DOMAIN$API_VERSION_2"
    const val CONTENT_TYPE_BINARY_FILE = "application/octet-stream"
    private val okHttp: OkHttpClient = createOkHttpClient()
    // Feedback paths start with a slash, so they resolve from this host's root.
    private val feedbackServiceRetrofit: Retrofit = createRetrofit(okHttp ,"https://feedback.cti-vendor.example")

    val feedbackApi = feedbackServiceRetrofit.create(FeedbackAPI::class.java)

    val authApi = createRetrofit(okHttp ,AUTH_ENDPOINT).create(AuthAPI::class.java)

    val fileSharingServiceApi = createRetrofit(okHttp ,FS_SERVICE_ENDPOINT).create(FileSharingServiceAPI::class.java)
}
