/*
 * Groups navigator, screen and window objects into one JSON record through Gson's serialized
 * names.
 */
package com.belribex.cti.data.feedback.context

import com.google.gson.annotations.SerializedName

data class SystemFeedback(
    @SerializedName("navigator") var navigator: Navigator,
    @SerializedName("screen") var screen: Screen,
    @SerializedName("window") var window: Window
)
