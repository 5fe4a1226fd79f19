/*
 * Sends a form-encoded test push request. It builds fixed and caller-supplied form fields, fetches
 * a bearer token from the auth service, posts the form with that token, and turns error statuses
 * into exceptions.
 */
package com.belribex.network

import com.belribex.network.http.checkResponseStatusCode
import com.belribex.network.models.WxServiceTokenResult
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.headers
import io.ktor.http.HttpHeaders
import io.ktor.http.Parameters

class PushServiceApiImpl(
    private val authServiceApi: AuthServiceApi,
    private val httpClient: HttpClient
) : PushServiceApi {
    override suspend fun testPushNotifications(
        token: String,
        messageId: String,
        time: String,
        version: String
    ) {
        val parameters = Parameters.build {
            append("type", "android")
            append("event", "message")
            append("lang", "en")
            append("token", token)
            append("version", version)
            append("time", time)
            append("messageId", messageId)
        }
        // The cast expects a WxServiceTokenResult; any other result type throws before the request
        // is sent.
        val accessToken =
            (authServiceApi.fetchServiceToken(":service").result as WxServiceTokenResult).token
        // After the post, statuses 400, 401, 403, 404 and 5xx are raised as exceptions by the
        // response check.
        httpClient.submitForm(
            "https://push.service.example/api/v1/Test/Notifications/",
            formParameters = parameters
        ) {
            headers {
                append(HttpHeaders.Authorization, "Bearer $accessToken")
            }
        }.checkResponseStatusCode()
    }
}
