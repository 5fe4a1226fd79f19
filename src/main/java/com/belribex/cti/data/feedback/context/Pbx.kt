/*
 * Describes the PBX for feedback context; failover defaults to 0, and url defaults to a new Url
 * built with no arguments for each Pbx.
 */
package com.belribex.cti.data.feedback.context

import com.google.gson.annotations.SerializedName

data class Pbx(

    @SerializedName("serial")
    var serial: String = "",

    @SerializedName("failover")
    var failover: Int = 0,

    @SerializedName("domain")
    var domain: String = "",

    @SerializedName("version")
    var version: String = "",

    @SerializedName("url")
    var url: Url = Url()

)
