/*
 * Describes the running app for feedback context; all three fields default to empty strings.
 */
package com.belribex.cti.data.feedback.context

import com.google.gson.annotations.SerializedName

data class App(

    @SerializedName("launchTime")
    var launchTime: String = "",

    @SerializedName("version")
    var version: String = "",

    @SerializedName("voipEngine")
    var voipEngine: String = ""

)
