/*
 * Holds protocol, port and host as strings, so the port is serialized as text rather than a
 * number.
 */
package com.belribex.cti.data.feedback.context

import com.google.gson.annotations.SerializedName

data class Url(
    @SerializedName("protocol") var protocol: String = "",
    @SerializedName("port") var port: String = "",
    @SerializedName("host") var host: String = ""
)
