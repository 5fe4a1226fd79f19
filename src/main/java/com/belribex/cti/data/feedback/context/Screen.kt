/*
 * Holds four integer screen dimensions, available and total width and height, that Gson maps by
 * their serialized names.
 */
package com.belribex.cti.data.feedback.context

import com.google.gson.annotations.SerializedName

data class Screen(
    @SerializedName("availWidth") var availWidth: Int = 0,
    @SerializedName("width") var width: Int = 0,
    @SerializedName("availHeight") var availHeight: Int = 0,
    @SerializedName("height") var height: Int = 0
)
