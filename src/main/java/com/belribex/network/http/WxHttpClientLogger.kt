package com.belribex.network.http

import android.util.Log
import io.ktor.client.plugins.logging.Logger

/**
 * [Logger] implementation for Wx Ktor client.
 */
internal object WxHttpClientLogger : Logger {
    override fun log(message: String) {
        Log.d("HttpClient", message)
    }
}
