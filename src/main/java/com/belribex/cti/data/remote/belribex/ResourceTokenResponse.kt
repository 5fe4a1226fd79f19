/*
 * Response body pairing a type string with a ResourceToken result.
 */
package com.belribex.cti.data.remote.belribex

import com.belribex.cti.data.ResourceToken

data class ResourceTokenResponse(
    val type: String,
    val result: ResourceToken
)
