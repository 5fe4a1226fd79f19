package com.belribex.network

import android.content.SharedPreferences
import com.belribex.core.prefs.WxEncryptedSharedPreferences
import com.belribex.core.prefs.password
import com.belribex.core.username
import com.belribex.network.http.UnexpectedResponseException
import com.belribex.network.http.checkResponseStatusCode
import com.belribex.network.http.pbxSessionCookies
import com.belribex.network.http.savePbxSession
import com.belribex.network.models.PbxConfigResult
import com.belribex.network.models.PbxLoginResponse
import com.belribex.network.models.PbxPersonalSettingsResult
import com.belribex.network.models.PbxPersonalTokenResult
import com.belribex.network.models.PbxResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.preparePost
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

    override suspend fun logout() {
        httpClient.preparePost("$baseUrl/api/v1/personal/login") {
            pbxSessionCookies(encryptedSharedPreferences)
        }.execute()
            .checkResponseStatusCode()
    }

    override suspend fun fetchPersonalToken(service: String): PbxResult<PbxPersonalTokenResult> {
        val httpResponse = getWithSession("$baseUrl/api/v1/personal/token") {
            url {
                parameters.append("type", "JWT")
                parameters.append("service", service)
            }
        }
        return try {
            httpResponse.body()
        } catch (e: SerializationException) {
            val responseText = httpResponse.bodyAsText()
            throw UnexpectedResponseException(responseText)
        }
    }

    override suspend fun getPbxConfig(): PbxResult<PbxConfigResult> {
        val httpResponse = getWithSession(
            "$baseUrl/api/v1/ios/config?fields=personalInfo,pbxInfo,wideband,cdrSettings,sip-rtp,conference,acl,env&filter[yesno]=VIEW_GEO,SEE_CALLS&filter[canset]=BCF,UCF,FCF,CW,MEXT,P_INFO,PREDEFINED_ADVANCED_MOBILE_SETTINGS,STATUS,all&filter[canuse]=PERSONALRECORD,all,CONTACT_CENTER"
        )
        return try {
            httpResponse.body()
        } catch (e: SerializationException) {
            val responseText = httpResponse.bodyAsText()
            throw UnexpectedResponseException(responseText)
        }
    }

    override suspend fun getPersonalSettings(): PbxResult<PbxPersonalSettingsResult> {
        val httpResponse = getWithSession("$baseUrl/api/v1/personal/settings")
        return try {
            httpResponse.body()
        } catch (e: SerializationException) {
            val responseText = httpResponse.bodyAsText()
            throw UnexpectedResponseException(responseText)
        }
    }

    override suspend fun updatePersonalSettings(json: String) {
        val parameters = Parameters.build {
            append("settings", json)
        }
        val url = "$baseUrl/api/v1/personal/settings"
        // The JSON goes in the form body rather than the URL. submitForm defaults to POST, so the
        // method is switched to PUT below.
        var response = httpClient.submitForm(
            url = url,
            formParameters = parameters,
            encodeInQuery = false,
        ) {
            method = HttpMethod.Put
            pbxSessionCookies(encryptedSharedPreferences)
        }

        // Session expired: log in again with the stored credentials and retry once
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.username
            val password = encryptedSharedPreferences.password
            // If either credential is empty, no login is tried and the 401 response reaches the
            // status check below.
            if (username.isNotEmpty() && password.isNotEmpty()) {
                val loginResponse = loginByPassword(username, password)
                // There is only one retry. If the login does not succeed, the original 401
                // response is kept.
                if (loginResponse.result == PbxLoginResponse.LoginResult.Success) {
                    response = httpClient.submitForm(
                        url = url,
                        formParameters = parameters,
                        encodeInQuery = false,
                    ) {
                        method = HttpMethod.Put
                        // The cookies are read from the store again, so the retry sends whatever
                        // session is stored after the login, not the cookies of the first attempt.
                        pbxSessionCookies(encryptedSharedPreferences)
                    }
                }
            }
        }
        // The session is saved from the final response, which is the retry's response when a retry
        // was made.
        response.checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
    }

}
