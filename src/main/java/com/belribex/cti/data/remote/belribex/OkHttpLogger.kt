package com.belribex.cti.data.remote.belribex

import android.util.Log
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Hands OkHttp's request and response log lines to the Android log.
 */
class OkHttpLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        Log.d("OkHttp", message)
    }
}
