package com.belribex.network

import android.content.Context
import android.content.SharedPreferences
import com.belribex.core.ContextHelper
import com.belribex.core.prefs.WxEncryptedSharedPreferences
import com.belribex.network.http.UnexpectedResponseException
import com.belribex.network.http.checkResponseStatusCode
import com.belribex.network.http.pbxSessionCookies
import com.belribex.network.http.savePbxSession
import com.belribex.network.models.PbxLoginResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import kotlinx.serialization.SerializationException

/**
 * Every login posts a form to the same endpoint; the "type" field picks the method, and password
 * login sends no type at all.
 */
public class PbxApiImpl(
    context: Context,
    private val baseUrl: String,
    private val httpClient: HttpClient,
    private val plainSharedPreferences: SharedPreferences = ContextHelper.getWxSharedPreferences(context),
    private val encryptedSharedPreferences: WxEncryptedSharedPreferences = ContextHelper.getWxEncryptedSharedPreferences(context),
) : PbxApi{

    override suspend fun loginByPassword(
        username: String,
        password: String,
    ): PbxLoginResponse {
        val body = Parameters.build {
            append("login", username)
            append("password", password)
            // Every login method asks the server to remember the session.
            append("remember", "1")
        }
        val response = httpClient.submitForm(
            url = "$baseUrl/api/v1/personal/login",
            formParameters = body,
        ).checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
        // The session is already stored when the body is read, so a body that fails to parse still
        // leaves it saved.
        return try {
            response.body()
        } catch (e: SerializationException) {
            // The body did not match the expected model; report its raw text instead
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }

    override suspend fun loginBySecondFactor(
        secondFactor: String,
    ): PbxLoginResponse {
        val body = Parameters.build {
            append("code", secondFactor)
            append("remember", "1")
            append("type", "next")
        }
        // The response passes checkResponseStatusCode before savePbxSession, so the second step's
        // session replaces the first one's only after the status check.
        val response = httpClient.submitForm(
            url = "$baseUrl/api/v1/personal/login",
            formParameters = body,
        ) {
            // Sends the session saved by an earlier login, so the code is tied to that pending
            // login; call loginByPassword first.
            pbxSessionCookies(encryptedSharedPreferences)
        }.checkResponseStatusCode()
            .savePbxSession(encryptedSharedPreferences)
        return try {
            response.body()
        } catch (e: SerializationException) {
            throw UnexpectedResponseException(response.bodyAsText())
        }
    }

    override suspend fun loginByGoogle(
        email: String,
        idToken: String,
        accessToken: String,
    ): PbxLoginResponse {
        val body = Parameters.build {
            append("login", email)
            append("type", "google")
            // Bracketed names build one nested "token" field; access_type is always "Bearer".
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
     * Same as loginByGoogle except for the type value.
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
}
