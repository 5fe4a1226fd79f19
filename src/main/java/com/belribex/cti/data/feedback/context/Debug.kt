/*
 * Wraps a required Trace under the JSON key "trace".
 */
package com.belribex.cti.data.feedback.context

import com.google.gson.annotations.SerializedName

data class Debug(
    @SerializedName("trace")
    var trace: Trace
)
