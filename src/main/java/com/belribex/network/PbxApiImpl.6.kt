package com.belribex.network

import android.content.SharedPreferences
import com.belribex.core.getUsername
import com.belribex.core.prefs.WxEncryptedSharedPreferences
import com.belribex.core.prefs.getPassword
import com.belribex.network.http.UnexpectedResponseException
import com.belribex.network.http.checkResponseStatusCode
import com.belribex.network.http.pbxSessionCookies
import com.belribex.network.http.savePbxSession
import com.belribex.network.models.PbxChangeCountResult
import com.belribex.network.models.PbxDeleteCountResult
import com.belribex.network.models.PbxFilter
import com.belribex.network.models.PbxLoginResponse
import com.belribex.network.models.PbxResult
import com.belribex.network.models.PbxSearch
import com.belribex.network.models.PbxSort
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import kotlinx.serialization.SerializationException

/**
 * Calls the PBX REST API under /api/v1 using session cookies kept in encrypted preferences. The
 * username comes from plain preferences and the password from encrypted ones.
 */
class PbxApiImpl(
    private val baseUrl: String,
    private val httpClient: HttpClient,
    private val plainSharedPreferences: SharedPreferences,
    private val encryptedSharedPreferences: WxEncryptedSharedPreferences
) : PbxApi {

    override suspend fun updateCallHistoryItemArchivedState(
        id: String,
        archived: Boolean
    ): PbxResult<PbxChangeCountResult> {
        val url = "$baseUrl/api/v1/CallHistory/$id"
        val parameters = Parameters.build {
            // The value is sent as the text "true" or "false".
            append("data[archived]", archived.toString())
        }
        // encodeInQuery = false sends the form in the PUT body rather than in the URL.
        var httpResponse = httpClient.submitForm(
            url = url,
            formParameters = parameters,
            encodeInQuery = false
        ) {
            method = HttpMethod.Put
            pbxSessionCookies(encryptedSharedPreferences)
        }
        // On an expired session, log in again with the stored credentials and retry once
        if (httpResponse.status == HttpStatusCode.Unauthorized) {
            val blobfoneUsername = plainSharedPreferences.getUsername()
            val blobfonePassword = encryptedSharedPreferences.getPassword()
            // With no stored username or password there is no login and no retry, so the original
            // 401 response goes on to the status check.
            if (blobfoneUsername.isNotEmpty() && blobfonePassword.isNotEmpty()) {
                val response = this.loginByPassword(blobfoneUsername, blobfonePassword)
                // The request is retried only after a successful login. Otherwise the first 401
                // response is kept and checked.
                if (response.result == PbxLoginResponse.LoginResult.Success) {
                    // This is the same URL and form as the first attempt. Cookies are read from
                    // preferences again here, after the login has run.
                    httpResponse = httpClient.submitForm(
                        url = url,
                        formParameters = parameters,
                        encodeInQuery = false
                    ) {
                        method = HttpMethod.Put
                        pbxSessionCookies(encryptedSharedPreferences)
                    }
                }
            }
        }
        // The status check sees the retried response if there was one, or else the first one.
        httpResponse = httpResponse.checkResponseStatusCode()
        httpResponse = httpResponse.savePbxSession(encryptedSharedPreferences)
        try {
            return httpResponse.body<PbxResult<PbxChangeCountResult>>()
        } catch (e: SerializationException) {
            // Rethrowing with the raw body text lets callers see what the server sent when it does
            // not parse as the expected result.
            throw UnexpectedResponseException(httpResponse.bodyAsText())
        }
    }

    override suspend fun deleteCallHistoryItem(id: String): PbxResult<PbxDeleteCountResult> {
        val url = "$baseUrl/api/v1/CallHistory/$id"
        var httpResponse = httpClient.prepareRequest {
            url(url)
            pbxSessionCookies(encryptedSharedPreferences)
            method = HttpMethod.Delete
        }.execute()
        // On an expired session, log in again with the stored credentials and retry once
        if (httpResponse.status == HttpStatusCode.Unauthorized) {
            val blobfoneUsername = plainSharedPreferences.getUsername()
            val blobfonePassword = encryptedSharedPreferences.getPassword()
            if (blobfoneUsername.isNotEmpty() && blobfonePassword.isNotEmpty()) {
                val response = this.loginByPassword(blobfoneUsername, blobfonePassword)
                if (response.result == PbxLoginResponse.LoginResult.Success) {
                    httpResponse = httpClient.prepareRequest {
                        url(url)
                        pbxSessionCookies(encryptedSharedPreferences)
                        method = HttpMethod.Delete
                    }.execute()
                }
            }
        }
        httpResponse = httpResponse.checkResponseStatusCode()
        httpResponse = httpResponse.savePbxSession(encryptedSharedPreferences)
        try {
            return httpResponse.body<PbxResult<PbxDeleteCountResult>>()
        } catch (e: SerializationException) {
            throw UnexpectedResponseException(httpResponse.bodyAsText())
        }
    }

    override suspend fun fetchContactsJson(
        start: Int?,
        count: Int?,
        phoneBookId: String?,
        sort: PbxSort?,
        search: PbxSearch<String>?,
        filters: Set<PbxFilter>?
    ): String {
        // Without a phonebook ID, contacts are listed from the general Contacts endpoint.
        val url = if (phoneBookId == null) {
            "$baseUrl/api/v1/Contacts"
        } else {
            "$baseUrl/api/v1/Phonebooks/$phoneBookId/Contacts"
        }
        return getWithSession(url = url) {
            url {
                withParameters(this, start, count, sort, search, filters)
            }
        }.bodyAsText()
    }

}
