package com.belribex.network

import android.content.SharedPreferences
import com.belribex.core.getUsername
import com.belribex.core.prefs.WxEncryptedSharedPreferences
import com.belribex.core.prefs.getPassword
import com.belribex.network.http.UnexpectedResponseException
import com.belribex.network.http.checkResponseStatusCode
import com.belribex.network.http.pbxSessionCookies
import com.belribex.network.http.savePbxSession
import com.belribex.network.models.DownloadState
import com.belribex.network.models.PbxFilter
import com.belribex.network.models.PbxLoginResponse.LoginResult
import com.belribex.network.models.PbxResult
import com.belribex.network.models.PbxSearch
import com.belribex.network.models.PbxSendFaxResult
import com.belribex.network.models.PbxSort
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.prepareGet
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.URLBuilder
import io.ktor.http.parameters
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.SerializationException

public class PbxApiImpl(
    private val baseUrl: String,
    private val httpClient: HttpClient,
    private val plainSharedPreferences: SharedPreferences,
    private val encryptedSharedPreferences: WxEncryptedSharedPreferences,
) : PbxApi {

    override fun downloadVoiceMail(path: String, destFile: File): Flow<DownloadState> = flow {
        // The response is only valid inside execute, so downloadToFile has to finish reading the
        // body before this block returns. The path is inserted into the URL exactly as given.
        httpClient.prepareGet("$baseUrl/spoolview/voicemail/$path") {
            pbxSessionCookies(encryptedSharedPreferences)
        }.execute { response ->
            downloadToFile(response, destFile)
        }
    }

    override suspend fun sendFax(
        destNumber: String,
        fileName: String,
    ): PbxResult<PbxSendFaxResult> {
        val formParams = parameters {
            append("faxNumbers[0][number]", destNumber)
            append("fileName", fileName)
        }
        var response: HttpResponse = httpClient.submitForm(
            url = "$baseUrl/api/v1/Fax",
            formParameters = formParams,
        ) {
            method = HttpMethod.Post
            pbxSessionCookies(encryptedSharedPreferences)
        }
        // On a 401, log in again and resend the same form once. If credentials are missing or
        // login fails, the original 401 response goes on to the status check.
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.getUsername()
            val password = encryptedSharedPreferences.getPassword()
            if (username.isNotEmpty() && password.isNotEmpty()) {
                val loginResult = loginByPassword(username = username, password = password)
                if (loginResult.result == LoginResult.Success) {
                    response = httpClient.submitForm(
                        url = "$baseUrl/api/v1/Fax",
                        formParameters = formParams,
                    ) {
                        method = HttpMethod.Post
                        pbxSessionCookies(encryptedSharedPreferences)
                    }
                }
            }
        }
        // The status is checked before the session is saved, and both apply to whichever response
        // came last, the retry or the original.
        response = response
            .checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
        try {
            return response.body<PbxResult<PbxSendFaxResult>>()
        } catch (e: SerializationException) {
            // A body that does not match the expected shape is reported with its raw text.
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }

    private fun URLBuilder.withParameters(
        start: Int?,
        count: Int?,
        sort: PbxSort?,
        search: PbxSearch<String>?,
        filters: Set<PbxFilter>?
    ) {
        // Null arguments are left out of the query entirely rather than sent empty.
        if (start != null) {
            parameters.append("start", start.toString())
        }
        if (count != null) {
            parameters.append("count", count.toString())
        }
        if (sort != null) {
            val (field, dir) = sort
            parameters.append("sort", field)
            if (dir != null) {
                parameters.append("dir", dir.name.uppercase())
            }
        }
        if (search != null) {
            val (value, fields) = search
            parameters.append("search", value)
            // An empty fields list joins to "" and still sends an empty searchFields. Only null
            // fields omit it.
            val searchFields = fields?.joinToString(",")
            if (searchFields != null) {
                parameters.append("searchFields", searchFields)
            }
        }
        if (filters != null) {
            filters.forEach { filter ->
                when (filter) {
                    is PbxFilter.Equal -> {
                        // For example, field "type" and value "x" are sent as filter[type]=x. The
                        // branches below add [from], [not] or [to] after the field.
                        parameters.append("filter[${filter.field}]", filter.value)
                    }

                    is PbxFilter.From -> {
                        parameters.append("filter[${filter.field}][from]", filter.value)
                    }

                    is PbxFilter.Not -> {
                        parameters.append("filter[${filter.field}][not]", filter.value)
                    }

                    is PbxFilter.To -> {
                        parameters.append("filter[${filter.field}][to]", filter.value)
                    }
                }
            }
        }
    }

    // Repeats the request once after a fresh login when the session has expired.
    private suspend fun getWithSession(
        url: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse {
        suspend fun executeGet(): HttpResponse =
            httpClient.prepareRequest {
                url(url)
                pbxSessionCookies(encryptedSharedPreferences)
                block()
                // The method is set after block runs, so a caller's block cannot turn this into
                // anything but a GET.
                method = HttpMethod.Get
            }.execute()

        var response = executeGet()
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.getUsername()
            val password = encryptedSharedPreferences.getPassword()
            if (username.isNotEmpty() && password.isNotEmpty()) {
                if (loginByPassword(username, password).result == LoginResult.Success) {
                    response = executeGet()
                }
            }
        }
        return response
            .checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
    }

    /**
     * Unlike getWithSession, this returns the final response without checking its status or saving
     * the session, so callers must do both. Being inline lets the block call suspend functions.
     */
    private suspend inline fun doWithReLogin(block: () -> HttpResponse): HttpResponse {
        var response = block()
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.getUsername()
            val password = encryptedSharedPreferences.getPassword()
            if (username.isNotEmpty() && password.isNotEmpty()) {
                // Only a successful login reruns the block. Any other result returns the original
                // 401 response.
                when (loginByPassword(username, password).result) {
                    LoginResult.Success -> {
                        response = block()
                    }
                }
            }
        }
        return response
    }
}
