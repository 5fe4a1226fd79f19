/*
 * Builds and caches Ktor HTTP clients: one plain kind and three kinds that attach bearer tokens
 * through the Auth plugin, each kept in its own map keyed by client settings read from shared
 * preferences. A token client gets its first access token lazily on its first request. It sends
 * the PBX personal token directly, or exchanges the personal token or a per-service temporary
 * token for an access/refresh pair over the plain client. On a 401 the refresh block prefers the
 * stored refresh token and falls back to a fresh personal or temporary token when that is
 * rejected. Clients live until closeAllHttpClients closes and forgets them.
 */
package com.belribex.network.http

import android.content.Context
import com.belribex.core.certificateValidationEnabled
import com.belribex.core.debug
import com.belribex.core.wxSharedPreferences
import com.belribex.network.AuthServiceApi
import com.belribex.network.PbxApi
import com.belribex.network.models.AccessTokenResult
import com.belribex.network.models.PbxResult
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngineConfig
import io.ktor.client.engine.okhttp.OkHttpConfig
import io.ktor.client.plugins.UserAgent
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.SerializationException

internal class HttpClientManager(private val context: Context) {
    /**
     * Clients without the Auth plugin; the loadTokens blocks below also use one of these to fetch
     * their first token.
     */
    private val httpClients = mutableMapOf<HttpClientConfig, HttpClient>()
    private val authServiceV1HttpClients = mutableMapOf<HttpClientConfig, HttpClient>()
    private val authServiceV2HttpClients = mutableMapOf<HttpClientConfig, HttpClient>()
    private val wxServiceHttpClients = mutableMapOf<HttpClientConfig, HttpClient>()

    fun getHttpClient(): HttpClient {
        // The key is re-read from preferences on each call, so toggling debug or certificate
        // validation yields a new client while the old one stays cached until closeAllHttpClients.
        val httpClientConfig = getHttpConfig(context)
        return httpClients.getOrPut(httpClientConfig) {
            buildHttpClient(httpClientConfig)
        }
    }

    /**
     * Uses the personal token itself as the bearer; refreshToken is left empty and never read,
     * because both load and refresh simply fetch a new personal token.
     */
    fun getAuthServiceV1HttpClient(pbxApi: PbxApi): HttpClient {
        val httpClientConfig = getHttpConfig(context)
        return authServiceV1HttpClients.getOrPut(httpClientConfig) {
            buildHttpClient(httpClientConfig) {
                install(Auth) {
                    bearer {
                        loadTokens {
                            BearerTokens(
                                accessToken = fetchPersonalToken(pbxApi),
                                refreshToken = ""
                            )
                        }
                        refreshTokens {
                            BearerTokens(
                                accessToken = fetchPersonalToken(pbxApi),
                                refreshToken = ""
                            )
                        }
                    }
                }
            }
        }
    }

    fun getAuthServiceV2HttpClient(pbxApi: PbxApi): HttpClient {
        val httpClientConfig = getHttpConfig(context)
        return authServiceV2HttpClients.getOrPut(httpClientConfig) {
            // Taken before building so the first token request goes out through the plain client,
            // not through the bearer handling of the client being built.
            val httpClient = getHttpClient()
            buildHttpClient(httpClientConfig) {
                install(Auth) {
                    bearer {
                        loadTokens {
                            val personalToken = fetchPersonalToken(pbxApi)
                            val tokenResult = fetchAuthServiceAccessToken(httpClient, personalToken)
                            BearerTokens(
                                accessToken = tokenResult.accessToken,
                                refreshToken = tokenResult.refreshToken
                            )
                        }
                        refreshTokens {
                            // A stored refresh token is preferred; without one, a newly fetched
                            // personal token goes to the same endpoint.
                            val tokenForRefreshing = oldTokens?.refreshToken ?: fetchPersonalToken(pbxApi)
                            val tokenResult = try {
                                // client here is the client being refreshed;
                                // markAsRefreshTokenRequest tells the Auth plugin not to add its
                                // own bearer header or start another refresh for this request, so
                                // the explicit Authorization header is what is sent.
                                fetchAuthServiceAccessToken(
                                    client = client,
                                    personalOrRefreshToken = tokenForRefreshing,
                                    block = {
                                        markAsRefreshTokenRequest()
                                    }
                                )
                            } catch (e: UnauthorizedException) {
                                // There is a case when refresh-token exists but it isn't still valid
                                // Then let's try to refresh with token & repeat request
                                if (oldTokens?.refreshToken != null) {
                                    // Reached only when a refresh token existed and was rejected,
                                    // so a personal token is tried once; if this also fails, the
                                    // exception propagates.
                                    val personalToken = fetchPersonalToken(pbxApi)
                                    fetchAuthServiceAccessToken(
                                        client = client,
                                        personalOrRefreshToken = personalToken,
                                        block = {
                                            markAsRefreshTokenRequest()
                                        }
                                    )
                                } else {
                                    // With no refresh token the personal token was already the one
                                    // rejected, so the failure is rethrown instead of repeating
                                    // the same request.
                                    throw e
                                }
                            }
                            BearerTokens(
                                accessToken = tokenResult.accessToken,
                                refreshToken = tokenResult.refreshToken
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * serviceName is added to the cache key, so each service gets its own client and its own token
     * pair.
     */
    fun getWxServiceHttpClient(authServiceApi: AuthServiceApi, serviceName: String): HttpClient {
        val httpClientConfig = getHttpConfig(context).copy(serviceName = serviceName)
        return wxServiceHttpClients.getOrPut(httpClientConfig) {
            val httpClient = getHttpClient()
            buildHttpClient(httpClientConfig) {
                install(Auth) {
                    bearer {
                        loadTokens {
                            val serviceToken = fetchServiceTempToken(authServiceApi, serviceName)
                            val tokenResult = fetchWxServiceAccessToken(httpClient, serviceName, serviceToken)
                            BearerTokens(
                                accessToken = tokenResult.accessToken,
                                refreshToken = tokenResult.refreshToken
                            )
                        }
                        refreshTokens {
                            // Same fallback pattern as the auth service client, with the service
                            // temporary token in place of the personal token.
                            val tokenForRefreshing = oldTokens?.refreshToken ?: fetchServiceTempToken(authServiceApi, serviceName)
                            val tokenResult = try {
                                fetchWxServiceAccessToken(
                                    client = client,
                                    serviceName = serviceName,
                                    tempOrRefreshToken = tokenForRefreshing,
                                    block = {
                                        markAsRefreshTokenRequest()
                                    }
                                )
                            } catch (e: UnauthorizedException) {
                                // There is a case when refresh-token exists but it isn't valid
                                // Then let's try to refresh with token & repeat request
                                if (oldTokens?.refreshToken != null) {
                                    // Fetches a new service temporary token after the stored
                                    // refresh token was rejected.
                                    val personalToken = fetchServiceTempToken(authServiceApi, serviceName)
                                    fetchWxServiceAccessToken(
                                        client = client,
                                        serviceName = serviceName,
                                        tempOrRefreshToken = personalToken,
                                        block = {
                                            markAsRefreshTokenRequest()
                                        }
                                    )
                                } else {
                                    throw e
                                }
                            }
                            BearerTokens(
                                accessToken = tokenResult.accessToken,
                                refreshToken = tokenResult.refreshToken
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Unwraps the PBX API result envelope down to the token string.
     */
    internal suspend fun fetchPersonalToken(pbxApi: PbxApi): String {
        return pbxApi.fetchPersonalToken().result.token
    }

    /**
     * Exchanges a personal or refresh token for an AccessTokenResult at the auth service token
     * endpoint, through whichever client the caller passes.
     */
    internal suspend fun fetchAuthServiceAccessToken(
        client: HttpClient,
        personalOrRefreshToken: String,
        block: HttpRequestBuilder.() -> Unit = {}
    ): AccessTokenResult {
        val response = client.get("https://auth.voiceplatform.example/api/v2/token/") {
            headers {
                append(HttpHeaders.Authorization, "Bearer $personalOrRefreshToken")
            }
            // Runs after the Authorization header is appended, so callers can adjust the request;
            // the refresh paths use it to mark the request.
            block()
        }.checkResponseStatusCode()
        // A body that can't be parsed is reported with its raw text
        val pbxResult = try {
            response.body<PbxResult<AccessTokenResult>>()
        } catch (e: SerializationException) {
            throw UnexpectedResponseException(response.bodyAsText())
        }
        // Only the result field of the envelope is returned to the caller.
        return pbxResult.result
    }

    internal suspend fun fetchServiceTempToken(authServiceApi: AuthServiceApi, serviceName: String): String {
        return authServiceApi.fetchServiceToken(serviceName).result.token
    }

    private suspend fun fetchWxServiceAccessToken(
        client: HttpClient,
        serviceName: String,
        tempOrRefreshToken: String,
        block: HttpRequestBuilder.() -> Unit = {}
    ): AccessTokenResult {
        // The service name becomes the first host label, so serviceName "calls" sends the request
        // to the calls subdomain of the platform host.
        val response = client.get("https://$serviceName.voiceplatform.example/api/v2/token/") {
            headers {
                append(HttpHeaders.Authorization, "Bearer $tempOrRefreshToken")
            }
            block()
        }.checkResponseStatusCode()
        // A body that can't be parsed is reported with its raw text
        val pbxResult = try {
            response.body<PbxResult<AccessTokenResult>>()
        } catch (e: SerializationException) {
            throw UnexpectedResponseException(response.bodyAsText())
        }
        return pbxResult.result
    }

    /**
     * Builds the cache key from preferences; serviceName is not set here and is added only by
     * getWxServiceHttpClient.
     */
    private fun getHttpConfig(context: Context): HttpClientConfig {
        val sharedPreferences = context.wxSharedPreferences
        return HttpClientConfig(
            debug = sharedPreferences.debug,
            certificateValidationEnabled = sharedPreferences.certificateValidationEnabled
        )
    }

    /**
     * Installs the shared plugins before running block, so token clients get Auth on top of the
     * same user agent, JSON and logging setup as the plain client.
     */
    private fun buildHttpClient(
        httpClientConfig: HttpClientConfig,
        block: io.ktor.client.HttpClientConfig<*>.() -> Unit = {}
    ) =
        HttpClient {
            install(UserAgent) {
                agent = getHttpUserAgent(context)
            }
            install(ContentNegotiation) { json(wxApiJson) }
            // Request logging is installed only when the debug preference is on.
            if (httpClientConfig.debug) {
                install(Logging) {
                    logger = WxHttpClientLogger
                }
            }
            if (!httpClientConfig.certificateValidationEnabled) {
                engine {
                    disableCertificateValidation(this)
                }
            }
            block()
        }

    @Suppress("DEPRECATION")
    internal fun disableCertificateValidation(engineConfig: HttpClientEngineConfig) {
        val okHttpConfig = engineConfig as OkHttpConfig
        okHttpConfig.config {
            sslSocketFactory(TrustAllSslSettings.sslContext().socketFactory, TrustAllTrustManager)
            hostnameVerifier(AcceptAllHostnameVerifier)
        }
    }

    /**
     * Closes every cached client and empties all four maps, so the next getter call builds a new
     * client and a token client loads its tokens again.
     */
    fun closeAllHttpClients() {
        httpClients.values.forEach {
            it.close()
        }
        httpClients.clear()
        authServiceV1HttpClients.values.forEach {
            it.close()
        }
        authServiceV1HttpClients.clear()
        authServiceV2HttpClients.values.forEach {
            it.close()
        }
        authServiceV2HttpClients.clear()
        wxServiceHttpClients.values.forEach {
            it.close()
        }
        wxServiceHttpClients.clear()
    }
}
