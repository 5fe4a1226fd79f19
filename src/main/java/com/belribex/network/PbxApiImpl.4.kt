package com.belribex.network

import android.content.SharedPreferences
import com.belribex.core.getUsername
import com.belribex.core.prefs.WxEncryptedSharedPreferences
import com.belribex.core.prefs.getPassword
import com.belribex.network.http.UnexpectedResponseException
import com.belribex.network.http.checkResponseStatusCode
import com.belribex.network.http.pbxSessionCookies
import com.belribex.network.http.savePbxSession
import com.belribex.network.models.PbxColleagueFilter
import com.belribex.network.models.PbxLoginResponse
import com.belribex.network.models.PbxResult
import com.belribex.network.models.PbxSearch
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import kotlinx.serialization.SerializationException

class PbxApiImpl(
    private val baseUrl: String,
    private val httpClient: HttpClient,
    private val plainSharedPreferences: SharedPreferences,
    private val encryptedSharedPreferences: WxEncryptedSharedPreferences,
) : PbxApi {

    override suspend fun fetchColleaguesJson(
        start: Int?,
        count: Int?,
        filters: Set<PbxColleagueFilter>?,
        search: PbxSearch<String>?
    ): String {
        val url = "$baseUrl/api/v1/Colleagues"
        return getWithSession(url) {
            url {
                // Null arguments add no query parameter.
                start?.let { parameters.append("start", it.toString()) }
                count?.let { parameters.append("count", it.toString()) }
                // Each value becomes its own repeated key; field "status" with values a and b
                // gives filter[status][]=a&filter[status][]=b.
                filters?.forEach { filter ->
                    filter.values.forEach { value ->
                        parameters.append("filter[${filter.field}][]", value)
                    }
                }
                search?.let {
                    parameters.append("search", it.text)
                    // A null list adds no searchFields parameter, but an empty list adds it with
                    // an empty value.
                    it.searchFields?.joinToString(",")?.let { fields ->
                        parameters.append("searchFields", fields)
                    }
                }
            }
        }.bodyAsText()
    }

    override suspend fun fetchRosterJson(): String {
        val url = "$baseUrl/api/v1/ios/config"
        return getWithSession(url)
            .bodyAsText()
    }

    override suspend fun fetchRosterEj15Json(start: Int, count: Int): String =
        fetchColleaguesJson(start, count)

    override suspend fun updatePersonalRoster(extensions: Set<String>): PbxResult<String> {
        // An empty set sends a form with no users[] entries.
        val parameters = Parameters.build {
            extensions.forEach {
                append("users[]", it)
            }
        }
        // Called for each attempt, so the retry reads the session cookies again instead of reusing
        // those of the first request.
        fun HttpRequestBuilder.request() {
            method = HttpMethod.Put
            pbxSessionCookies(encryptedSharedPreferences)
        }
        val url = baseUrl + "/api/v1/personal/roster"
        var response = httpClient.submitForm(url, parameters) { request() }
        // On an expired session, log in again with the stored credentials and retry once
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.getUsername()
            val password = encryptedSharedPreferences.getPassword()
            if (username.isNotEmpty() && password.isNotEmpty()) {
                val loginResponse: PbxLoginResponse = loginByPassword(username, password)
                if (loginResponse.result == PbxLoginResponse.LoginResult.Success) {
                    response = httpClient.submitForm(url, parameters) { request() }
                }
            }
        }
        // A 401 reaches this check unchanged when credentials are missing or the login does not
        // succeed, since the retry only runs after a successful login.
        response = response.checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
        // A body that fails to deserialize surfaces as UnexpectedResponseException holding the raw
        // text.
        return try {
            response.body()
        } catch (ex: SerializationException) {
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }
}
