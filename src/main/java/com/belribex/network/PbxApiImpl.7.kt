package com.belribex.network

import android.content.SharedPreferences
import com.belribex.core.getUsername
import com.belribex.core.prefs.WxEncryptedSharedPreferences
import com.belribex.core.prefs.getPassword
import com.belribex.network.http.checkResponseStatusCode
import com.belribex.network.http.pbxSessionCookies
import com.belribex.network.http.savePbxSession
import com.belribex.network.models.PbxFilter
import com.belribex.network.models.PbxLoginResponse
import com.belribex.network.models.PbxSearch
import com.belribex.network.models.PbxSort
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters

class PbxApiImpl(
    private val baseUrl: String,
    private val httpClient: HttpClient,
    private val plainSharedPreferences: SharedPreferences,
    internal val encryptedSharedPreferences: WxEncryptedSharedPreferences,
) : PbxApi {

    override suspend fun fetchPhonebooksJson(
        start: Int?,
        count: Int?,
        fields: Set<String>?,
        sort: PbxSort?,
        search: PbxSearch<String>?,
        filters: Set<PbxFilter>?
    ): String {
        val url = "$baseUrl/api/v1/Phonebooks"
        return getWithSession(url) {
            url {
                // Null leaves "fields" out entirely. {"name","phone"} gives "fields=name,phone",
                // and an empty set sends an empty value.
                if (fields != null) {
                    parameters.append(
                        name = "fields",
                        value = fields.joinToString(",")
                    )
                }
                withParameters(
                    start = start,
                    count = count,
                    sort = sort,
                    search = search,
                    filters = filters
                )
            }
        }.bodyAsText()
    }

    override suspend fun fetchVoiceMailsJson(): String {
        val url = "$baseUrl/api/v1/VoiceMail"
        return getWithSession(url).bodyAsText()
    }

    override suspend fun markVoiceMailsAsRead(ids: Set<String>) {
        val idsString = ids.joinToString(",")
        val body: Parameters = Parameters.build {
            // Moving voicemails to the "Old" folder marks them as read.
            this.append("data[folder]", "Old")
        }
        // Ids go comma-joined into the path in set iteration order, so {"12","15"} gives
        // ".../VoiceMail/12,15/". An empty set gives ".../VoiceMail//".
        val url = "$baseUrl/api/v1/VoiceMail/$idsString/"
        var response = httpClient.submitForm(
            url = url,
            formParameters = body,
            encodeInQuery = false,
        ) {
            // submitForm sends POST by default, so PUT must be set here.
            method = HttpMethod.Put
            pbxSessionCookies(encryptedSharedPreferences = encryptedSharedPreferences)
        }
        // Session expired: log in again with the stored credentials and retry once.
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.getUsername()
            val password = encryptedSharedPreferences.getPassword()
            // Empty stored credentials skip the login, and the 401 goes on to the status check.
            if (username.isNotEmpty() && password.isNotEmpty()) {
                val loginResponse = loginByPassword(username, password)
                if (loginResponse.result == PbxLoginResponse.LoginResult.Success) {
                    response = httpClient.submitForm(
                        url = url,
                        formParameters = body,
                        encodeInQuery = false,
                    ) {
                        method = HttpMethod.Put
                        // pbxSessionCookies runs again for the retry, so it reads the stored
                        // values as they are after login.
                        pbxSessionCookies(encryptedSharedPreferences = encryptedSharedPreferences)
                    }
                }
            }
        }
        // Both paths end here. When there are no stored credentials or login fails, the original
        // 401 response is the one checked. The session is saved only after the check.
        response = response.checkResponseStatusCode()
        response.savePbxSession(encryptedSharedPreferences = encryptedSharedPreferences)
    }

    override suspend fun deleteVoiceMails(ids: Set<String>) {
        val idsString = ids.joinToString(",")
        val url = "$baseUrl/api/v1/VoiceMail/$idsString/"
        var response = httpClient.request {
            url(url)
            pbxSessionCookies(encryptedSharedPreferences = encryptedSharedPreferences)
            method = HttpMethod.Delete
        }
        // Session expired: log in again with the stored credentials and retry once.
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.getUsername()
            val password = encryptedSharedPreferences.getPassword()
            if (username.isNotEmpty() && password.isNotEmpty()) {
                val loginResponse = loginByPassword(username, password)
                if (loginResponse.result == PbxLoginResponse.LoginResult.Success) {
                    response = httpClient.request {
                        url(url)
                        pbxSessionCookies(encryptedSharedPreferences = encryptedSharedPreferences)
                        method = HttpMethod.Delete
                    }
                }
            }
        }
        // Both paths end here. When there are no stored credentials or login fails, the original
        // 401 response is the one checked.
        response = response.checkResponseStatusCode()
        response.savePbxSession(encryptedSharedPreferences = encryptedSharedPreferences)
    }
}
