/*
 * Qualifier strings that tell apart two auth service API versions for injection.
 */
package com.belribex.network.di

object InjectionNames {
    const val AUTH_SERVICE_API_V1 = "auth_service_api_v1"
    const val AUTH_SERVICE_API_V2 = "auth_service_api_v2"
}
