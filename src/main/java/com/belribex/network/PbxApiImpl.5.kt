package com.belribex.network

import android.content.SharedPreferences
import com.belribex.core.getUsername
import com.belribex.core.prefs.WxEncryptedSharedPreferences
import com.belribex.core.prefs.getPassword
import com.belribex.network.http.UnexpectedResponseException
import com.belribex.network.http.checkResponseStatusCode
import com.belribex.network.http.pbxSessionCookies
import com.belribex.network.http.savePbxSession
import com.belribex.network.models.PbxLoginResponse
import com.belribex.network.models.PbxPersonalStatus
import com.belribex.network.models.PbxResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.parameters
import kotlinx.serialization.SerializationException

class PbxApiImpl internal constructor(
    private val baseUrl: String,
    private val httpClient: HttpClient,
    private val plainSharedPreferences: SharedPreferences,
    private val encryptedSharedPreferences: WxEncryptedSharedPreferences,
) : PbxApi {

    override suspend fun updatePersonalLocation(
        latitude: Double,
        longitude: Double,
        address: String
    ): PbxResult<String>{
        // The form is built once and reused unchanged by the retry below.
        val formData = parameters {
            append("lat", latitude.toString())
            append("lng", longitude.toString())
            append("address", address)
        }

        val url = "$baseUrl/api/v1/personal/presence/location"
        val response = httpClient.submitForm(url = url, formParameters = formData) {
            method = HttpMethod.Put
            pbxSessionCookies(encryptedSharedPreferences)
        }.let {
            // On an expired session, log in again with the stored credentials and retry once
            if (it.status == HttpStatusCode.Unauthorized) {
                val username = plainSharedPreferences.getUsername()
                val password = encryptedSharedPreferences.getPassword()

                // If either stored credential is empty, no login is attempted and the original 401
                // response goes on to checkResponseStatusCode.
                if (!(username.isNotEmpty() && password.isNotEmpty())) {
                    it
                } else {
                    val loginResponse = loginByPassword(
                        username = username,
                        password = password
                    )

                    // Only one retry is made. A 401 on the retried request is passed on as is, and
                    // a failed login passes on the first response.
                    if (loginResponse.result == PbxLoginResponse.LoginResult.Success) {
                        httpClient.submitForm(
                            url = url,
                            formParameters = formData
                        ) {
                            method = HttpMethod.Put
                            // Session cookies are attached again for the retry, so they are read
                            // after loginByPassword has run.
                            pbxSessionCookies(encryptedSharedPreferences)
                        }
                    } else {
                        it
                    }
                }
            } else {
                it
            }
        }.checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)

        return try {
            response.body()
        } catch (_: SerializationException) {
            // A body that does not deserialize is rethrown with its raw text, so the server's
            // reply is not lost.
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }

    override suspend fun updatePersonalPresence(
        status: PbxPersonalStatus,
        message: String?,
        until: String?
    ): PbxResult<String> {
        val formData = parameters {
            // The enum constant's name is sent in lower case.
            append("status", status.name.lowercase())
            // A null message or until leaves the field out of the form rather than sending an
            // empty value.
            message?.let { append("message", it) }
            until?.let { append("until", it) }
        }

        val url = "$baseUrl/api/v1/personal/presence"
        val response = httpClient.submitForm(url = url, formParameters = formData) {
            method = HttpMethod.Put
            pbxSessionCookies(encryptedSharedPreferences)
        }.let {
            // On an expired session, log in again with the stored credentials and retry once
            if (it.status == HttpStatusCode.Unauthorized) {
                val username = plainSharedPreferences.getUsername()
                val password = encryptedSharedPreferences.getPassword()

                // If either stored credential is empty, the 401 is passed on without a login
                // attempt.
                if (!(username.isNotEmpty() && password.isNotEmpty())) {
                    it
                } else {
                    val loginResponse = loginByPassword(
                        username = username,
                        password = password
                    )

                    // A single retry only; its response, even another 401, is used as is.
                    if (loginResponse.result == PbxLoginResponse.LoginResult.Success) {
                        httpClient.submitForm(
                            url = url,
                            formParameters = formData
                        ) {
                            method = HttpMethod.Put
                            pbxSessionCookies(encryptedSharedPreferences)
                        }
                    } else {
                        it
                    }
                }
            } else {
                it
            }
        }.checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)

        return try {
            response.body()
        } catch (_: SerializationException) {
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }

    override suspend fun fetchCallHistoryJson(
        start: Int,
        count: Int,
        useLegacyApi: Boolean,
    ): String {
        var url = "$baseUrl/api/v1/CallHistory/?start=$start&count=$count"
        if (!useLegacyApi) {
            // The archived filter is only added when the legacy API is not in use.
            url += "&filter[archived]=false"
        }
        val response = getWithSession(url)
        return response.bodyAsText()
    }

}
