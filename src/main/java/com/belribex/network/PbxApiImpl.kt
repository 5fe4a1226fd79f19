/*
 * Wraps the PBX server's HTTP interface for login, settings, presence, roster, contacts, call
 * history, voicemail and fax, using Ktor's HttpClient. Each method builds form or query
 * parameters, sends them, and in most cases attaches the session cookies stored in encrypted
 * preferences through pbxSessionCookies. The response then passes through checkResponseStatusCode
 * and savePbxSession, so cookies the server returns become the stored session for the next call.
 * Re-login goes through loginByPassword, which saves its own session before the request is resent,
 * so the retry reads the new cookies. Typed results are decoded into PbxResult models, and a
 * SerializationException becomes UnexpectedResponseException carrying the raw body text.
 */
package com.belribex.network

import android.content.Context
import android.content.SharedPreferences
import com.belribex.core.prefs.WxEncryptedSharedPreferences
import com.belribex.core.prefs.password
import com.belribex.core.username
import com.belribex.core.wxEncryptedSharedPreferences
import com.belribex.core.wxSharedPreferences
import com.belribex.network.http.UnexpectedResponseException
import com.belribex.network.http.checkResponseStatusCode
import com.belribex.network.http.pbxSessionCookies
import com.belribex.network.http.savePbxSession
import com.belribex.network.models.DownloadState
import com.belribex.network.models.ListResult
import com.belribex.network.models.PbxChangeCountResult
import com.belribex.network.models.PbxColleagueFilter
import com.belribex.network.models.PbxConfigResult
import com.belribex.network.models.PbxDeleteCountResult
import com.belribex.network.models.PbxFilter
import com.belribex.network.models.PbxLoginResponse
import com.belribex.network.models.PbxLoginResponse.LoginResult
import com.belribex.network.models.PbxPersonalSettingsResult
import com.belribex.network.models.PbxPersonalStatus
import com.belribex.network.models.PbxPersonalTokenResult
import com.belribex.network.models.PbxResult
import com.belribex.network.models.PbxSearch
import com.belribex.network.models.PbxSendFaxResult
import com.belribex.network.models.PbxSort
import com.belribex.network.models.PbxVoiceMail
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePost
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.URLBuilder
import io.ktor.http.parameters
import io.ktor.util.encodeBase64
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.SerializationException

/**
 * Every login posts a form to the same endpoint; the "type" field picks the method, and password
 * login sends no type at all.
 *
 * Calls the PBX REST API under /api/v1 using session cookies kept in encrypted preferences. The
 * username comes from plain preferences and the password from encrypted ones. Every request sends
 * the stored session cookies; on a 401 it logs in once with the stored credentials and retries once.
 */
public class PbxApiImpl(
    context: Context,
    private val baseUrl: String,
    private val httpClient: HttpClient,
    private val plainSharedPreferences: SharedPreferences = context.wxSharedPreferences,
    private val encryptedSharedPreferences: WxEncryptedSharedPreferences = context.wxEncryptedSharedPreferences,
) : PbxApi {

    /**
     * Sends no stored cookies and goes straight through submitForm rather than the retry path, so
     * a 401 from login itself never triggers another login. The other methods call it when their
     * session has expired, and they rely on it having saved the new session before they resend.
     */
    override suspend fun loginByPassword(
        username: String,
        password: String,
    ): PbxLoginResponse {
        val body = Parameters.build {
            append("login", username)
            append("password", password)
            append("remember", "1")
        }
        // submitForm without encodeInQuery sends the fields as a URL-encoded POST body. The
        // session is saved before the body is decoded, so cookies from this response are stored
        // even if decoding then fails.
        val response = httpClient.submitForm(
            url = "$baseUrl/api/v1/personal/login",
            formParameters = body,
        ).checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
        return try {
            response.body()
        } catch (e: SerializationException) {
            // The body did not match the expected model; report its raw text instead
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }

    /**
     * Unlike the other login methods it sends the stored session cookies, so it depends on the
     * session saved by the preceding login response. It has to be called after that first step,
     * and while that stored session is still the current one.
     */
    override suspend fun loginBySecondFactor(
        secondFactor: String,
    ): PbxLoginResponse {
        val body = Parameters.build {
            append("code", secondFactor)
            append("remember", "1")
            append("type", "next")
        }
        // Its response is saved as the session like the first step, so any cookies the server
        // issues here replace those from the first step.
        val response = httpClient.submitForm(
            url = "$baseUrl/api/v1/personal/login",
            formParameters = body,
        ) {
            pbxSessionCookies(encryptedSharedPreferences)
        }.checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
        return try {
            response.body()
        } catch (e: SerializationException) {
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }

    /**
     * The two tokens go under bracketed form keys such as token[id_token], and the access type is
     * always the fixed string "Bearer". As with password login, no stored cookies are sent.
     */
    override suspend fun loginByGoogle(
        email: String,
        idToken: String,
        accessToken: String,
    ): PbxLoginResponse {
        val body = Parameters.build {
            append("login", email)
            append("type", "google")
            append("token[id_token]", idToken)
            append("token[access_token]", accessToken)
            append("token[access_type]", "Bearer")
            append("remember", "1")
        }
        val response = httpClient.submitForm(
            url = "$baseUrl/api/v1/personal/login",
            formParameters = body,
        ).checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
        return try {
            response.body()
        } catch (e: SerializationException) {
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }

    /**
     * Builds the same form as loginByGoogle and differs only in the "type" value, so a change to
     * the token fields likely belongs in both.
     */
    override suspend fun loginByMicrosoft(
        email: String,
        idToken: String,
        accessToken: String,
    ): PbxLoginResponse {
        val body = Parameters.build {
            append("login", email)
            append("type", "microsoft")
            append("token[id_token]", idToken)
            append("token[access_token]", accessToken)
            append("token[access_type]", "Bearer")
            append("remember", "1")
        }
        val response = httpClient.submitForm(
            url = "$baseUrl/api/v1/personal/login",
            formParameters = body,
        ).checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
        return try {
            response.body()
        } catch (e: SerializationException) {
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }

    /**
     * Posts with no form body to the same path the login methods use, carrying the current session
     * cookies. savePbxSession is not called, so the stored cookies stay in preferences afterwards.
     */
    override suspend fun logout() {
        httpClient.preparePost("$baseUrl/api/v1/personal/login") {
            pbxSessionCookies(encryptedSharedPreferences)
        }.execute()
            .checkResponseStatusCode()
    }

    /**
     * Goes through getWithSession, so the 401 retry, status check and session save have already
     * happened when the body is decoded here.
     */
    override suspend fun fetchPersonalToken(service: String): PbxResult<PbxPersonalTokenResult> {
        val httpResponse = getWithSession("$baseUrl/api/v1/personal/token") {
            // Appending inside url {} adds to the parsed URL after getWithSession has set it,
            // giving a query such as ?type=JWT&service=<service>.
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
        // The field list and the filter lists are written literally in the URL, with commas and
        // brackets unescaped, so adding a requested field means editing this string.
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
        // Plain GET with no parameters. Decoding uses the response already checked and saved
        // inside getWithSession.
        val httpResponse = getWithSession("$baseUrl/api/v1/personal/settings")
        return try {
            httpResponse.body()
        } catch (e: SerializationException) {
            val responseText = httpResponse.bodyAsText()
            throw UnexpectedResponseException(responseText)
        }
    }

    /**
     * The whole settings object travels as one form field holding the caller's JSON text, so this
     * method does not check that text. Nothing is decoded from the reply.
     */
    override suspend fun updatePersonalSettings(json: String) {
        val parameters = Parameters.build {
            append("settings", json)
        }
        val url = "$baseUrl/api/v1/personal/settings"
        // encodeInQuery = false keeps the settings field in the request body rather than the query
        // string, which matters because the JSON may be long.
        var response = httpClient.submitForm(
            url = url,
            formParameters = parameters,
            encodeInQuery = false,
        ) {
            // Ktor runs this block after submitForm has set its default POST method, so the
            // assignment here turns the request into a PUT while the form stays in the body.
            method = HttpMethod.Put
            pbxSessionCookies(encryptedSharedPreferences)
        }

        // Session expired: log in again with the stored credentials and retry once
        if (response.status == HttpStatusCode.Unauthorized) {
            // The credentials are read only once a 401 arrives. If either is empty, no login is
            // attempted and the 401 response flows on unchanged.
            val username = plainSharedPreferences.username
            val password = encryptedSharedPreferences.password
            if (username.isNotEmpty() && password.isNotEmpty()) {
                val loginResponse = loginByPassword(username, password)
                if (loginResponse.result == PbxLoginResponse.LoginResult.Success) {
                    // The retry repeats the first request exactly, with the same form and the PUT
                    // method. It reads the cookies again, so it picks up the session that
                    // loginByPassword has just saved.
                    response = httpClient.submitForm(
                        url = url,
                        formParameters = parameters,
                        encodeInQuery = false,
                    ) {
                        method = HttpMethod.Put
                        pbxSessionCookies(encryptedSharedPreferences)
                    }
                }
            }
        }
        // Only the final response is checked. When login fails or the credentials are missing, the
        // original 401 reaches this check.
        response.checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
    }

    /**
     * A POST with one "number" field to a path ending in a slash. The reply body is decoded as a
     * PbxResult holding a string.
     */
    override suspend fun makeMobilityCall(number: String): PbxResult<String> {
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
            val username = plainSharedPreferences.username
            val password = encryptedSharedPreferences.password
            // && short-circuits, so loginByPassword runs only when both stored values are
            // non-empty. The retry runs only when that login reports Success.
            if (username.isNotEmpty() && password.isNotEmpty() &&
                loginByPassword(username, password).result == PbxLoginResponse.LoginResult.Success
            ) {
                response = httpClient.submitForm(
                    url = "${baseUrl}/api/v1/originate/mobility/",
                    formParameters = formParameters,
                ) {
                    pbxSessionCookies(encryptedSharedPreferences)
                }
            }
        }
        val savedResponse = response
            .checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
        return try {
            savedResponse.body()
        } catch (e: SerializationException) {
            throw UnexpectedResponseException(savedResponse.bodyAsText())
        }
    }

    /**
     * Posts to a path outside /api/v1 and sends the image as Base64 text in a form field. Base64
     * grows the data by a third, so 30,000 bytes become 40,000 characters, before form encoding
     * escapes any + and / characters.
     */
    override suspend fun uploadAvatar(data: ByteArray) {
        val formParameters = Parameters.build {
            append("data[filebase64]", data.encodeBase64())
            append("ajax_request", "1")
            append("event", "UPLOAD_AVATAR")
            append("module_name", "Settings")
        }
        // The extra fields ajax_request, event and module_name are sent with fixed values. Nothing
        // is decoded from the reply, so only the status check decides success.
        var response = httpClient.submitForm(
            url = "$baseUrl/collaboration/index.php",
            formParameters = formParameters,
        ) {
            pbxSessionCookies(encryptedSharedPreferences)
        }
        // On 401, log in again with the stored credentials and retry once.
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.username
            val password = encryptedSharedPreferences.password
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

    /**
     * Sends no session cookies and calls neither checkResponseStatusCode nor savePbxSession, so
     * the reply is decoded whatever its status. A non-matching body surfaces as
     * UnexpectedResponseException.
     */
    override suspend fun ping(): PbxResult<String> {
        val response = httpClient.get("$baseUrl/api/v1/PBX/ping")
        return try {
            response.body()
        } catch (e: SerializationException) {
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }

    /**
     * Returns the raw body text and leaves parsing to the caller. Null arguments add no query
     * parameter at all.
     */
    override suspend fun fetchColleaguesJson(
        start: Int?,
        count: Int?,
        filters: Set<PbxColleagueFilter>?,
        search: PbxSearch<String>?
    ): String {
        val url = "$baseUrl/api/v1/Colleagues"
        return getWithSession(url) {
            url {
                start?.let { parameters.append("start", it.toString()) }
                count?.let { parameters.append("count", it.toString()) }
                // Each value of a filter is appended under the same key with a [] suffix. For
                // example, a filter on field "ext" with values a and b gives
                // filter[ext][]=a&filter[ext][]=b.
                filters?.forEach { filter ->
                    filter.values.forEach { value ->
                        parameters.append("filter[${filter.field}][]", value)
                    }
                }
                search?.let {
                    parameters.append("search", it.text)
                    // The search fields are sent as one comma-joined value, so ["name","number"]
                    // becomes searchFields=name,number. A null field list omits the parameter, and
                    // an empty list sends an empty value.
                    it.searchFields?.joinToString(",")?.let { fields ->
                        parameters.append("searchFields", fields)
                    }
                }
            }
        }.bodyAsText()
    }

    override suspend fun fetchRosterJson(): String {
        // Uses the same path as getPbxConfig but with no query, and returns the reply as unparsed
        // text.
        val url = "$baseUrl/api/v1/ios/config"
        return getWithSession(url)
            .bodyAsText()
    }

    /**
     * Passes only start and count. The filters and search arguments take the defaults declared on
     * PbxApi, since an override cannot redeclare default values.
     */
    override suspend fun fetchRosterEj15Json(start: Int, count: Int): String =
        fetchColleaguesJson(start, count)

    /**
     * Sends one users[] field per extension, so {"101","102"} becomes users[]=101&users[]=102. An
     * empty set sends an empty form.
     */
    override suspend fun updatePersonalRoster(extensions: Set<String>): PbxResult<String> {
        val parameters = Parameters.build {
            extensions.forEach {
                append("users[]", it)
            }
        }
        // The local extension configures both the first request and the retry, so both stay a PUT
        // carrying the current cookies. It is invoked inside each submitForm block, so the cookies
        // are read at send time.
        fun HttpRequestBuilder.request() {
            method = HttpMethod.Put
            pbxSessionCookies(encryptedSharedPreferences)
        }
        val url = baseUrl + "/api/v1/personal/roster"
        // The positional arguments are the URL and the form parameters. encodeInQuery keeps its
        // default, which puts the form in the body.
        var response = httpClient.submitForm(url, parameters) { request() }
        // On an expired session, log in again with the stored credentials and retry once
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.username
            val password = encryptedSharedPreferences.password
            if (username.isNotEmpty() && password.isNotEmpty()) {
                val loginResponse: PbxLoginResponse = loginByPassword(username, password)
                if (loginResponse.result == PbxLoginResponse.LoginResult.Success) {
                    response = httpClient.submitForm(url, parameters) { request() }
                }
            }
        }
        // Reassigning keeps the checked and saved response, which is then the one decoded below.
        response = response.checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
        return try {
            response.body()
        } catch (ex: SerializationException) {
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }

    /**
     * The coordinates are sent with Double.toString. 52.5 is sent as "52.5", but very small
     * magnitudes switch to exponent form: 0.0001 is sent as "1.0E-4".
     */
    override suspend fun updatePersonalLocation(
        latitude: Double,
        longitude: Double,
        address: String
    ): PbxResult<String>{
        val formData = parameters {
            append("lat", latitude.toString())
            append("lng", longitude.toString())
            append("address", address)
        }

        val url = "$baseUrl/api/v1/personal/presence/location"
        // The let block returns either the original response or the retried one, so one expression
        // feeds the status check and the session save.
        val response = httpClient.submitForm(url = url, formParameters = formData) {
            method = HttpMethod.Put
            pbxSessionCookies(encryptedSharedPreferences)
        }.let {
            // On an expired session, log in again with the stored credentials and retry once
            if (it.status == HttpStatusCode.Unauthorized) {
                val username = plainSharedPreferences.username
                val password = encryptedSharedPreferences.password

                // With missing credentials the 401 response is returned as it is, without trying
                // to log in.
                if (!(username.isNotEmpty() && password.isNotEmpty())) {
                    it
                } else {
                    val loginResponse = loginByPassword(
                        username = username,
                        password = password
                    )

                    // A login result other than Success also keeps the original 401 response.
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

    /**
     * Follows the same PUT, retry, check, save and decode sequence as updatePersonalLocation,
     * against the presence path.
     */
    override suspend fun updatePersonalPresence(
        status: PbxPersonalStatus,
        message: String?,
        until: String?
    ): PbxResult<String> {
        val formData = parameters {
            // The enum constant's name is lowercased, so a constant named ONLINE would be sent as
            // online.
            append("status", status.name.lowercase())
            // A null message or until is left out of the form entirely rather than sent as an
            // empty value. until is passed as given, with no format check.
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
                val username = plainSharedPreferences.username
                val password = encryptedSharedPreferences.password

                if (!(username.isNotEmpty() && password.isNotEmpty())) {
                    it
                } else {
                    val loginResponse = loginByPassword(
                        username = username,
                        password = password
                    )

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

    /**
     * Returns the raw text. The paging values go straight into the URL string.
     */
    override suspend fun fetchCallHistoryJson(
        start: Int,
        count: Int,
        useLegacyApi: Boolean,
    ): String {
        // With start 0 and count 50, and useLegacyApi false, the URL becomes
        // .../CallHistory/?start=0&count=50&filter[archived]=false. With legacy on, the archived
        // filter is left out.
        var url = "$baseUrl/api/v1/CallHistory/?start=$start&count=$count"
        if (!useLegacyApi) {
            url += "&filter[archived]=false"
        }
        val response = getWithSession(url)
        return response.bodyAsText()
    }

    /**
     * The id is inserted into the path without encoding, and the flag is sent as the text "true"
     * or "false" under data[archived] in a PUT body.
     */
    override suspend fun updateCallHistoryItemArchivedState(
        id: String,
        archived: Boolean
    ): PbxResult<PbxChangeCountResult> {
        val url = "$baseUrl/api/v1/CallHistory/$id"
        val parameters = Parameters.build {
            append("data[archived]", archived.toString())
        }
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
            // These values are the same stored credentials the other methods read, and they are
            // handled the same way.
            val blobfoneUsername = plainSharedPreferences.username
            val blobfonePassword = encryptedSharedPreferences.password
            if (blobfoneUsername.isNotEmpty() && blobfonePassword.isNotEmpty()) {
                val response = this.loginByPassword(blobfoneUsername, blobfonePassword)
                if (response.result == PbxLoginResponse.LoginResult.Success) {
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
        // Checking happens before saving, and each step reassigns, so the decoded body comes from
        // the final response.
        httpResponse = httpResponse.checkResponseStatusCode()
        httpResponse = httpResponse.savePbxSession(encryptedSharedPreferences)
        try {
            return httpResponse.body<PbxResult<PbxChangeCountResult>>()
        } catch (e: SerializationException) {
            throw UnexpectedResponseException(httpResponse.bodyAsText())
        }
    }

    /**
     * execute() without a block reads the body into memory, so the response can still be decoded
     * after the call returns. The retry builds a fresh DELETE rather than resending the first
     * request object.
     */
    override suspend fun deleteCallHistoryItem(id: String): PbxResult<PbxDeleteCountResult> {
        val url = "$baseUrl/api/v1/CallHistory/$id"
        var httpResponse = httpClient.prepareRequest {
            url(url)
            pbxSessionCookies(encryptedSharedPreferences)
            method = HttpMethod.Delete
        }.execute()
        // On an expired session, log in again with the stored credentials and retry once
        if (httpResponse.status == HttpStatusCode.Unauthorized) {
            val blobfoneUsername = plainSharedPreferences.username
            val blobfonePassword = encryptedSharedPreferences.password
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

    /**
     * A null phoneBookId lists contacts from the top-level path. Otherwise the request goes to
     * that phonebook's nested Contacts path, and the id is inserted unencoded.
     */
    override suspend fun fetchContactsJson(
        start: Int?,
        count: Int?,
        phoneBookId: String?,
        sort: PbxSort?,
        search: PbxSearch<String>?,
        filters: Set<PbxFilter>?
    ): String {
        val url = if (phoneBookId == null) {
            "$baseUrl/api/v1/Contacts"
        } else {
            "$baseUrl/api/v1/Phonebooks/$phoneBookId/Contacts"
        }
        return getWithSession(url = url) {
            url {
                withParameters(start, count, sort, search, filters)
            }
        }.bodyAsText()
    }

    /**
     * The field list is appended first, joined with commas, so {"id","name"} gives fields=id,name.
     * The shared paging, sort, search and filter parameters follow.
     */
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

    /**
     * Plain GET through getWithSession that returns the body as text.
     */
    override suspend fun fetchVoiceMailsJson(): String {
        val url = "$baseUrl/api/v1/VoiceMail"
        return getWithSession(url).bodyAsText()
    }

    /**
     * All ids are joined into one path segment in the set's iteration order, so {"12","15"} gives
     * VoiceMail/12,15/. An empty set gives a path ending in VoiceMail//.
     */
    override suspend fun markVoiceMailsAsRead(ids: Set<String>) {
        val idsString = ids.joinToString(",")
        val body: Parameters = Parameters.build {
            // Moving voicemails to the "Old" folder marks them as read.
            this.append("data[folder]", "Old")
        }
        val url = "$baseUrl/api/v1/VoiceMail/$idsString/"
        var response = httpClient.submitForm(
            url = url,
            formParameters = body,
            encodeInQuery = false,
        ) {
            method = HttpMethod.Put
            pbxSessionCookies(encryptedSharedPreferences)
        }
        // Session expired: log in again with the stored credentials and retry once.
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.username
            val password = encryptedSharedPreferences.password
            if (username.isNotEmpty() && password.isNotEmpty()) {
                val loginResponse = loginByPassword(username, password)
                if (loginResponse.result == PbxLoginResponse.LoginResult.Success) {
                    response = httpClient.submitForm(
                        url = url,
                        formParameters = body,
                        encodeInQuery = false,
                    ) {
                        method = HttpMethod.Put
                        pbxSessionCookies(encryptedSharedPreferences)
                    }
                }
            }
        }
        // The value returned by savePbxSession is not kept, and the method returns nothing.
        // Success is judged only by the status check.
        response = response.checkResponseStatusCode()
        response.savePbxSession(encryptedSharedPreferences)
    }

    /**
     * Uses the same comma-joined id path as markVoiceMailsAsRead, but as a DELETE with no body.
     */
    override suspend fun deleteVoiceMails(ids: Set<String>) {
        val idsString = ids.joinToString(",")
        val url = "$baseUrl/api/v1/VoiceMail/$idsString/"
        var response = httpClient.request {
            url(url)
            pbxSessionCookies(encryptedSharedPreferences)
            method = HttpMethod.Delete
        }
        // Session expired: log in again with the stored credentials and retry once.
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.username
            val password = encryptedSharedPreferences.password
            if (username.isNotEmpty() && password.isNotEmpty()) {
                val loginResponse = loginByPassword(username, password)
                if (loginResponse.result == PbxLoginResponse.LoginResult.Success) {
                    response = httpClient.request {
                        url(url)
                        pbxSessionCookies(encryptedSharedPreferences)
                        method = HttpMethod.Delete
                    }
                }
            }
        }
        response = response.checkResponseStatusCode()
        response.savePbxSession(encryptedSharedPreferences)
    }

    /**
     * Works on another extension's mailbox at user/<extension>/VoiceMail, with extension inserted
     * into the path as given. The reply is decoded as a list of PbxVoiceMail.
     */
    override suspend fun fetchCallGroupsVoiceMails(extension: String): PbxResult<ListResult<PbxVoiceMail>> {
        val url = "$baseUrl/api/v1/user/$extension/VoiceMail"
        var response = httpClient.get {
            url(url)
            pbxSessionCookies(encryptedSharedPreferences)
        }
        // Session expired: log in again with the stored credentials and retry once.
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.username
            val password = encryptedSharedPreferences.password
            if (username.isNotEmpty() && password.isNotEmpty()) {
                val loginResponse = loginByPassword(username, password)
                if (loginResponse.result == PbxLoginResponse.LoginResult.Success) {
                    response = httpClient.get {
                        url(url)
                        pbxSessionCookies(encryptedSharedPreferences)
                    }
                }
            }
        }

        response = response.checkResponseStatusCode()
        response = response.savePbxSession(encryptedSharedPreferences)

        return try {
            response.body<PbxResult<ListResult<PbxVoiceMail>>>()
        } catch (e: SerializationException) {
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }

    /**
     * The group counterpart of markVoiceMailsAsRead. It sends the same data[folder]=Old form to
     * the extension's mailbox path.
     */
    override suspend fun markCallGroupsVoiceMailsAsRead(extension: String, ids: Set<String>) {
        val idsStr = ids.joinToString(",")

        val parameters = Parameters.build {
            append("data[folder]", "Old")
        }
        val url = "$baseUrl/api/v1/user/$extension/VoiceMail/$idsStr/"
        var response = httpClient.submitForm(
            url = url,
            formParameters = parameters,
            encodeInQuery = false
        ) {
            method = HttpMethod.Put
            pbxSessionCookies(encryptedSharedPreferences)
        }

        // Same single re-login and resend as the other write methods. A failed login leaves the
        // 401 for the status check below.
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.username
            val password = encryptedSharedPreferences.password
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

    /**
     * Deletes from the extension's mailbox using the comma-joined id path, and applies the same
     * single retry.
     */
    override suspend fun deleteCallGroupsVoiceMails(extension: String, ids: Set<String>) {
        val idsStr = ids.joinToString(",")

        val url = "$baseUrl/api/v1/user/$extension/VoiceMail/$idsStr/"
        var response = httpClient.delete {
            url(url)
            pbxSessionCookies(encryptedSharedPreferences)
        }

        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.username
            val password = encryptedSharedPreferences.password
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

    /**
     * The flow is cold, so no request is made until it is collected, and each collection downloads
     * again. No 401 retry or status check happens here; the response and the encrypted preferences
     * are handed directly to downloadVoiceMailTo.
     */
    override fun downloadVoiceMail(path: String, destFile: File): Flow<DownloadState> = flow {
        // The response is only valid inside execute, so downloadVoiceMailTo has to finish reading
        // the body before this block returns. The path is inserted into the URL exactly as given.
        httpClient.prepareGet("$baseUrl/spoolview/voicemail/$path") {
            pbxSessionCookies(encryptedSharedPreferences)
        }.execute { response ->
            downloadVoiceMailTo(response, encryptedSharedPreferences, destFile)
        }
    }

    /**
     * Sends only the destination number and a file name. No file content is sent in this form, so
     * the named file must already be known to the server.
     */
    override suspend fun sendFax(
        destNumber: String,
        fileName: String,
    ): PbxResult<PbxSendFaxResult> {
        val formParams = parameters {
            // The number goes under an indexed key for the first entry, so only one destination
            // can be given per call.
            append("faxNumbers[0][number]", destNumber)
            append("fileName", fileName)
        }
        var response: HttpResponse = httpClient.submitForm(
            url = "$baseUrl/api/v1/Fax",
            formParameters = formParams,
        ) {
            // POST is already submitForm's default, so this line keeps the method explicit and
            // changes nothing.
            method = HttpMethod.Post
            pbxSessionCookies(encryptedSharedPreferences)
        }
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.username
            val password = encryptedSharedPreferences.password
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
        response = response
            .checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
        try {
            return response.body<PbxResult<PbxSendFaxResult>>()
        } catch (e: SerializationException) {
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }

    /**
     * Appends the shared query parameters in a fixed order: start, count, sort, dir, search,
     * searchFields, then one entry per filter. Null arguments add nothing.
     */
    private fun URLBuilder.withParameters(
        start: Int?,
        count: Int?,
        sort: PbxSort?,
        search: PbxSearch<String>?,
        filters: Set<PbxFilter>?
    ) {
        if (start != null) {
            parameters.append("start", start.toString())
        }
        if (count != null) {
            parameters.append("count", count.toString())
        }
        if (sort != null) {
            // The destructuring follows PbxSort's component order: the field comes first, then the
            // optional direction.
            val (field, dir) = sort
            parameters.append("sort", field)
            if (dir != null) {
                // The direction constant's name is uppercased, so a sort on "name" with a
                // direction named Asc gives sort=name&dir=ASC.
                parameters.append("dir", dir.name.uppercase())
            }
        }
        if (search != null) {
            val (value, fields) = search
            parameters.append("search", value)
            val searchFields = fields?.joinToString(",")
            if (searchFields != null) {
                parameters.append("searchFields", searchFields)
            }
        }
        if (filters != null) {
            // Each filter kind maps to its own key shape: Equal gives filter[f]=v, From gives
            // filter[f][from], Not gives filter[f][not], and To gives filter[f][to]. A From and a
            // To on the same field therefore send both keys.
            filters.forEach { filter ->
                when (filter) {
                    is PbxFilter.Equal -> {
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
        // The caller's block runs after the URL and cookies are set, so its url {} edits add to
        // the parsed URL. Setting the method last keeps every request a GET, whatever the block
        // sets.
        suspend fun executeGet(): HttpResponse =
            httpClient.prepareRequest {
                url(url)
                pbxSessionCookies(encryptedSharedPreferences)
                block()
                method = HttpMethod.Get
            }.execute()

        // Each call to executeGet builds a new request, so the retry reruns the caller's block on
        // a clean builder and its query parameters are not duplicated.
        var response = executeGet()
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.username
            val password = encryptedSharedPreferences.password
            if (username.isNotEmpty() && password.isNotEmpty()) {
                if (loginByPassword(username, password).result == LoginResult.Success) {
                    response = executeGet()
                }
            }
        }
        // The check and the session save happen here, so callers get a response that has already
        // been checked and stored.
        return response
            .checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
    }

    /**
     * Runs the block once, and a second time only after a 401 followed by a successful password
     * login. It returns the last response without checking its status or saving the session, so
     * the caller must do both.
     */
    private suspend inline fun doWithReLogin(block: () -> HttpResponse): HttpResponse {
        var response = block()
        if (response.status == HttpStatusCode.Unauthorized) {
            val username = plainSharedPreferences.username
            val password = encryptedSharedPreferences.password
            if (username.isNotEmpty() && password.isNotEmpty()) {
                // Any result other than Success keeps the first response, so the caller sees the
                // original 401.
                when (loginByPassword(username, password).result) {
                    LoginResult.Success -> {
                        response = block()
                    }
                    else -> Unit
                }
            }
        }
        return response
    }
}
