package com.belribex.network

import com.belribex.network.models.PbxResult
import com.belribex.network.models.WxServiceTokenResult

/**
 * Implementations return the parsed result or throw on failure.
 */
interface AuthServiceApi {

  /**
   * Fetches service token for specific third party service.
   */
  suspend fun fetchServiceToken(serviceName: String): PbxResult<WxServiceTokenResult>
}
