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
import com.belribex.network.models.PbxResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.util.encodeBase64
import kotlinx.serialization.SerializationException

class PbxApiImpl(
    private val baseUrl: String,
    private val httpClient: HttpClient,
    private val plainSharedPreferences: SharedPreferences,
    private val encryptedSharedPreferences: WxEncryptedSharedPreferences,
) : PbxApi {

    override suspend fun makeMobilityCall(number: String): PbxResult<String> {
        // Built once so the retry after a 401 sends exactly the same form body.
        val formParameters = Parameters.build {
            append("number", number)
        }
        var response = httpClient.submitForm(
            url = "${baseUrl}/api/v1/originate/mobility/",
            formParameters = formParameters,
        ) {
            pbxSessionCookies(encryptedSharedPreferences)
        }
        // On 401, log in again with the stored credentials and retry once.
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.getUsername()
            val password = encryptedSharedPreferences.getPassword()
            // An empty stored username or password skips the login and the retry entirely, because
            // the && short-circuits before loginByPassword is called.
            if (username.isNotEmpty() && password.isNotEmpty() &&
                loginByPassword(username, password).result == PbxLoginResponse.LoginResult.Success
            ) {
                response = httpClient.submitForm(
                    url = "${baseUrl}/api/v1/originate/mobility/",
                    formParameters = formParameters,
                ) {
                    // Cookies are attached again for the retry, not copied from the first request.
                    pbxSessionCookies(encryptedSharedPreferences)
                }
            }
        }
        // If the retry was skipped or the login failed, the original 401 response reaches this
        // status check. The session is saved only after the check returns.
        val savedResponse = response
            .checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
        return try {
            savedResponse.body()
        } catch (e: SerializationException) {
            throw UnexpectedResponseException(savedResponse.bodyAsText())
        }
    }

    override suspend fun uploadAvatar(data: ByteArray) {
        val formParameters = Parameters.build {
            // Avatar bytes go as one base64 form field, so the request body is about a third
            // larger than the raw data.
            append("data[filebase64]", data.encodeBase64())
            append("ajax_request", "1")
            append("event", "UPLOAD_AVATAR")
            append("module_name", "Settings")
        }
        var response = httpClient.submitForm(
            url = "$baseUrl/collaboration/index.php",
            formParameters = formParameters,
        ) {
            pbxSessionCookies(encryptedSharedPreferences)
        }
        // On 401, log in again with the stored credentials and retry once.
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.getUsername()
            val password = encryptedSharedPreferences.getPassword()
            if (username.isNotEmpty() && password.isNotEmpty() &&
                loginByPassword(username, password).result == PbxLoginResponse.LoginResult.Success
            ) {
                response = httpClient.submitForm(
                    url = "$baseUrl/collaboration/index.php",
                    formParameters = formParameters,
                ) {
                    pbxSessionCookies(encryptedSharedPreferences)
                }
            }
        }
        response
            .checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
    }

    override suspend fun ping(): PbxResult<String> {
        // Ping sends no session cookies, does no 401 retry and skips checkResponseStatusCode.
        val response = httpClient.get("$baseUrl/api/v1/PBX/ping")
        return try {
            response.body()
        } catch (e: SerializationException) {
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }
}
