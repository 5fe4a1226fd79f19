/*
 * Saves and reads the auth access token, the file-sharing access token and the file-sharing
 * resource token through Linphone preferences. Each getter reads storage on every access.
 */
package com.belribex.cti.data.source.token

import com.belribex.cti.data.AccessRefreshToken
import com.belribex.cti.data.ResourceToken
import org.linphone.LinphonePreferences

object LocalTokenDataSource {
    /**
     * The preferences instance is captured once, when the object is first initialized.
     */
    private val storage: LinphonePreferences = LinphonePreferences.instance()

    fun saveAuthAccessToken(token: AccessRefreshToken) {
        storage.setAuthAccessRefreshToken(token)
    }

    fun saveFSAccessToken(token: AccessRefreshToken) {
        storage.setFSAccessRefreshToken(token)
    }

    fun saveFSResourceToken(token: ResourceToken) {
        storage.setFSResourceToken(token)
    }

    val authAccessToken: AccessRefreshToken?
        get() = storage.authAccessRefreshToken

    /**
     * JvmName makes the getter visible to Java as getFSAccessToken, with uppercase FS.
     */
    @get:JvmName("getFSAccessToken")
    val fsAccessToken: AccessRefreshToken?
        get() = storage.fsAccessRefreshToken

    @get:JvmName("getFSResourceToken")
    val fsResourceToken: ResourceToken?
        get() = storage.fsResourceToken
}
