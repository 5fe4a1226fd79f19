/*
 * Records user agent, language and platform strings, each defaulting to empty when not set.
 */
package com.belribex.cti.data.feedback.context

import com.google.gson.annotations.SerializedName

data class Navigator(

    @SerializedName("userAgent")
    var userAgent: String = "",

    @SerializedName("language")
    var language: String = "",

    @SerializedName("platform")
    var platform: String = ""

)
