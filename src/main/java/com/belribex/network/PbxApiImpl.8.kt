package com.belribex.network

import android.content.SharedPreferences
import com.belribex.core.getUsername
import com.belribex.core.prefs.WxEncryptedSharedPreferences
import com.belribex.core.prefs.getPassword
import com.belribex.network.http.UnexpectedResponseException
import com.belribex.network.http.checkResponseStatusCode
import com.belribex.network.http.pbxSessionCookies
import com.belribex.network.http.savePbxSession
import com.belribex.network.models.ListResult
import com.belribex.network.models.PbxLoginResponse
import com.belribex.network.models.PbxResult
import com.belribex.network.models.PbxVoiceMail
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import kotlinx.serialization.SerializationException

/**
 * Every request sends the stored session cookies; on a 401 it logs in once with the stored
 * credentials and retries once.
 */
class PbxApiImpl(
    private val baseUrl: String,
    private val httpClient: HttpClient,
    private val plainSharedPreferences: SharedPreferences,
    private val encryptedSharedPreferences: WxEncryptedSharedPreferences,
) : PbxApi {

    override suspend fun fetchCallGroupsVoiceMails(extension: String): PbxResult<ListResult<PbxVoiceMail>> {
        val url = "$baseUrl/api/v1/user/$extension/VoiceMail"
        var response = httpClient.get {
            url(url)
            pbxSessionCookies(encryptedSharedPreferences)
        }
        // Session expired: log in again with the stored credentials and retry once.
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.getUsername()
            val password = encryptedSharedPreferences.getPassword()
            // With no stored username or password there is no login, and the 401 response goes on
            // to the status check unchanged.
            if (username.isNotEmpty() && password.isNotEmpty()) {
                val loginResponse = loginByPassword(username, password)
                if (loginResponse.result == PbxLoginResponse.LoginResult.Success) {
                    // Cookies are read again so the retry carries whatever session is stored after
                    // the login.
                    response = httpClient.get {
                        url(url)
                        pbxSessionCookies(encryptedSharedPreferences)
                    }
                }
            }
        }

        // Only the final response, from the first attempt or the retry, is checked and has its
        // session saved.
        response = response.checkResponseStatusCode()
        response = response.savePbxSession(encryptedSharedPreferences)

        return try {
            response.body<PbxResult<ListResult<PbxVoiceMail>>>()
        } catch (e: SerializationException) {
            // The raw body is kept in the exception when it does not match the expected JSON
            // shape.
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }

    override suspend fun markCallGroupsVoiceMailsAsRead(extension: String, ids: Set<String>) {
        // For ids {"a", "b"} this gives "a,b", so the URL ends in /VoiceMail/a,b/.
        val idsStr = ids.joinToString(",")

        val parameters = Parameters.build {
            // Marking as read is done by moving the messages to the "Old" folder.
            append("data[folder]", "Old")
        }
        val url = "$baseUrl/api/v1/user/$extension/VoiceMail/$idsStr/"
        // With encodeInQuery = false the parameters go in the form body, not the URL.
        var response = httpClient.submitForm(
            url = url,
            formParameters = parameters,
            encodeInQuery = false
        ) {
            // submitForm sends POST by default, so the method is set to PUT here and again on the
            // retry.
            method = HttpMethod.Put
            pbxSessionCookies(encryptedSharedPreferences)
        }

        // Same single re-login and retry as in fetchCallGroupsVoiceMails.
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.getUsername()
            val password = encryptedSharedPreferences.getPassword()
            if (username.isNotEmpty() && password.isNotEmpty()) {
                val loginResponse = loginByPassword(username, password)
                if (loginResponse.result == PbxLoginResponse.LoginResult.Success) {
                    response = httpClient.submitForm(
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

        response = response.checkResponseStatusCode()
        response.savePbxSession(encryptedSharedPreferences)
    }

    override suspend fun deleteCallGroupsVoiceMails(extension: String, ids: Set<String>) {
        val idsStr = ids.joinToString(",")

        val url = "$baseUrl/api/v1/user/$extension/VoiceMail/$idsStr/"
        var response = httpClient.delete {
            url(url)
            pbxSessionCookies(encryptedSharedPreferences)
        }

        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.getUsername()
            val password = encryptedSharedPreferences.getPassword()
            if (username.isNotEmpty() && password.isNotEmpty()) {
                val loginResponse = loginByPassword(username, password)
                if (loginResponse.result == PbxLoginResponse.LoginResult.Success) {
                    response = httpClient.delete {
                        url(url)
                        pbxSessionCookies(encryptedSharedPreferences)
                    }
                }
            }
        }

        response = response.checkResponseStatusCode()
        response.savePbxSession(encryptedSharedPreferences)
    }

}
