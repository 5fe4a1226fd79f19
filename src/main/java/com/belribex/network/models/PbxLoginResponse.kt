package com.belribex.network.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer of a login request: the result is either [LoginResult.Success] or
 * [LoginResult.SecondFactorRequired], naming the authenticator to use next.
 */
@Serializable
data class PbxLoginResponse(
    @Serializable(with = LoginResultSerializer::class) val result: LoginResult?,
) {
    /**
     * The result property is decoded with LoginResultSerializer, which replaces the default
     * sealed-class type discriminator for it.
     */
    @Serializable
    sealed class LoginResult {
        @Serializable
        object Success : LoginResult()

        @Serializable
        data class SecondFactorRequired(
            @SerialName("next") val authenticatorName: String,
        ) : LoginResult()
    }
}
