/*
 * Groups app, system, PBX and user details for a feedback request; only debug is optional,
 * defaulting to null.
 */
package com.belribex.cti.data.feedback.context

import com.google.gson.annotations.SerializedName

data class ContextData(

    @SerializedName("app")
    var app: App,

    @SerializedName("system")
    var system: SystemFeedback,

    @SerializedName("pbx")
    var pbx: Pbx,

    @SerializedName("user")
    var user: User,

    @SerializedName("debug")
    var debug: Debug? = null

)
