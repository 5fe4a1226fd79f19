/*
 * Describes a user as eleven string fields, each mapped by Gson to a JSON key of the same name.
 */
package com.belribex.cti.data.feedback.context

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor for this
 * class.
 */
data class User(
    @SerializedName("uid") var uid: String = "",
    @SerializedName("license") var license: String = "",
    @SerializedName("extension") var extension: String = "",
    @SerializedName("mail") var mail: String = "",
    @SerializedName("userKind") var userKind: String = "",
    @SerializedName("name") var name: String = "",
    @SerializedName("mobile") var mobile: String = "",
    @SerializedName("language") var language: String = "",
    @SerializedName("office") var office: String = "",
    @SerializedName("department") var department: String = "",
    @SerializedName("fax") var fax: String = ""
)
