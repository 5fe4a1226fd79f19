/*
 * Holds a send-fax response: nullable code and status, plus a required fileExists flag.
 */
package com.belribex.network.models

import kotlinx.serialization.Serializable

@Serializable
data class PbxSendFaxResult(
    val code: String?,
    val status: String?,
    val fileExists: Boolean
)
