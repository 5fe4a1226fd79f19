/*
 * Response body pairing a type string with a ServiceTokenResult.
 */
package com.belribex.cti.data.remote.belribex

import com.belribex.cti.data.ServiceTokenResult

data class ServiceTokenResponse(
    val type: String,
    val result: ServiceTokenResult
)
