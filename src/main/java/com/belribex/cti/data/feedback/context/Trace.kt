/*
 * Carries one string id that Gson reads and writes under the key "id".
 */
package com.belribex.cti.data.feedback.context

import com.google.gson.annotations.SerializedName

data class Trace(
    @SerializedName("id") var id: String = ""
)
