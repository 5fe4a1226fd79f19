/*
 * Fetches a service token through a Ktor client, from a URL built from the API version and the
 * service name, once the status code check passes. A body that cannot be deserialized is reported
 * as an UnexpectedResponseException carrying the raw text, not as a serialization error.
 */
package com.belribex.network

import com.belribex.network.http.UnexpectedResponseException
import com.belribex.network.http.checkResponseStatusCode
import com.belribex.network.models.PbxResult
import com.belribex.network.models.WxServiceTokenResult

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText

import kotlinx.serialization.SerializationException

class AuthServiceApiImpl(
  private val httpClient: HttpClient,
  private val apiVersion: Int
) : AuthServiceApi {

  override suspend fun fetchServiceToken(serviceName: String): PbxResult<WxServiceTokenResult> {
    // For example, apiVersion 1 and the service "chat" give the path api/v1/token/chat/.
    val response = httpClient.get(urlString = "https://auth.vendor.example/api/v$apiVersion/token/$serviceName/")
      .checkResponseStatusCode()

    try {
      return response.body<PbxResult<WxServiceTokenResult>>()
    } catch (e: SerializationException) {
      // ignore serialization exceptions here, instead throw unexpected response exception
    }

    // This runs only when decoding failed, and the raw body text is passed to the exception.
    val responseBody = response.bodyAsText()

    throw UnexpectedResponseException(responseBody)
  }
}
