/*
 * Declares the Koin bindings for the network layer. A single HttpClientManager supplies the
 * clients, and every API binding is a factory, so each lookup builds a new instance. An optional
 * first parameter, the PBX server URL, is passed down through the auth-service bindings to PbxApi.
 * PushServiceApi and FileServiceApi are built on top of those auth-service APIs.
 */
package com.belribex.network

import android.content.Context
import com.belribex.network.http.HttpClientManager
import io.ktor.client.HttpClient
import org.koin.core.module.dsl.singleOf
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.dsl.module

val networkModule = module {
    singleOf(::HttpClientManager)
    // The manager is asked again on every lookup of HttpClient.
    factory<HttpClient> { get<HttpClientManager>().getHttpClient() }
    factory<PbxApi> { params: ParametersHolder -> // params[0] is pbx server url
        val pbxServerUrl = if (params.isEmpty()) {
            // otherwise use the pbx server url registered under the "pbxBaseUrl" qualifier
            get<String>(named("pbxBaseUrl"))
        } else {
            params[0]
        }
        PbxApiImpl(get<Context>(), pbxServerUrl, get<HttpClient>())
    }

    factory<AuthServiceApi>(named("auth_service_api_v1")) { params: ParametersHolder ->
        val httpClientManager = get<HttpClientManager>()
        // Forwarding params carries a caller's PBX URL to PbxApi; with no params, the "pbxBaseUrl"
        // string binding is used.
        val pbxApi = get<PbxApi> { params }
        val authServiceApiV1 =
            AuthServiceApiImpl(httpClientManager.getAuthServiceV1HttpClient(pbxApi), 1)
        authServiceApiV1
    }

    factory<AuthServiceApi>(named("auth_service_api_v2")) { params: ParametersHolder ->
        val httpClientManager = get<HttpClientManager>()
        val pbxApi = get<PbxApi> { params }
        val authServiceApiV2 =
            AuthServiceApiImpl(httpClientManager.getAuthServiceV2HttpClient(pbxApi), 2)
        authServiceApiV2
    }
    // Built on the v1 auth API together with the plain HttpClient binding.
    factory<PushServiceApi> { params: ParametersHolder ->
        PushServiceApiImpl(
            get<AuthServiceApi>(named("auth_service_api_v1")) { params },
            get<HttpClient>(),
        )
    }
    factory<FileServiceApi> { params: ParametersHolder ->
        val httpClientManager = get<HttpClientManager>()
        val authServiceV2Api = get<AuthServiceApi>(named("auth_service_api_v2")) { params }
        // File requests use a client built from the v2 auth API and the "fs" name, not the plain
        // HttpClient binding.
        val authServiceApiV2HttpClient =
            httpClientManager.getWxServiceHttpClient(authServiceV2Api, "fs")
        FileServiceApiImpl(authServiceApiV2HttpClient)
    }
}
