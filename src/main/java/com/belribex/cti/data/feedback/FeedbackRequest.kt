/*
 * Holds one feedback submission with Gson JSON key names: rating, type, message, an optional file
 * and nested ContextData.
 */
package com.belribex.cti.data.feedback

import com.google.gson.annotations.SerializedName
import com.belribex.cti.data.feedback.context.ContextData
import java.io.File

/**
 * Only context has no default, so every request must be given one.
 */
data class FeedbackRequest(

    @SerializedName("file")
    var file: File? = null,

    @SerializedName("rating")
    var rating: Int = 0,

    @SerializedName("context")
    var context: ContextData,

    @SerializedName("type")
    var type: String = "",

    @SerializedName("message")
    var message: String = ""

)
