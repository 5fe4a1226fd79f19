/*
 * Exception for status 403 that can decode its response body as an ErrorResult.
 */
package com.belribex.network.http

import android.util.Log
import com.belribex.network.models.ErrorResult
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable

class ForbiddenException(responseContent: String) : HttpException(
    statusCode = HttpStatusCode.Forbidden.value,
    responseContent = responseContent
) {
    /**
     * Decoded only on first access; a body that fails to deserialize is logged and yields null
     * rather than throwing.
     */
    val errorResult: ErrorResult? by lazy {
        try {
            wxApiJson.decodeFromString(ErrorResult.serializer().nullable, responseContent)
        } catch (e: SerializationException) {
            Log.e("ForbiddenException", "Could not parse error response: $responseContent", e)
            null
        }
    }
}
