/*
 * Offers a blocking, JVM-static entry point that gets the versioned auth API from Koin for a given
 * base URL and fetches a service token.
 */
package com.belribex.network

import com.belribex.network.models.PbxResult
import com.belribex.network.models.WxServiceTokenResult

import kotlinx.coroutines.runBlocking

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named

object AuthServiceApiHelper : KoinComponent {

  @Throws(InterruptedException::class)
  @JvmStatic
  fun fetchServiceToken(baseUrl: String, serviceName: String): PbxResult<WxServiceTokenResult> {
    // Blocks the calling thread until the suspend request finishes; if the thread is interrupted,
    // InterruptedException is thrown.
    return runBlocking {
      val api: AuthServiceApi by inject(named("auth_service_api_v1")) { parametersOf(baseUrl) }
      api.fetchServiceToken(serviceName)
    }
  }
}
