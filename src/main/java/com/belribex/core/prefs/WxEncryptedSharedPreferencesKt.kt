/*
 * Builds the app's WxEncryptedSharedPreferences and exposes a stored password through it. On API
 * 23 and above, the plain wxSharedPreferences are paired with an encrypted store so that values
 * migrate on read. Below that level, a delegating object serves the plain preferences unchanged.
 */
@file:JvmName("WxEncryptedSharedPreferencesKt")

package com.belribex.core.prefs

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.belribex.core.wxSharedPreferences

fun WxEncryptedSharedPreferences(context: Context): WxEncryptedSharedPreferences {
    // The encrypted store is only created on M and above, so older devices keep every value in
    // plain preferences.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        WxEncryptedSharedPreferencesImpl(
            plainSharedPreferences = context.wxSharedPreferences,
            encryptedSharedPreferences = createEncryptedSharedPreferences(context)
        )
    } else {
        object : WxEncryptedSharedPreferences,
            SharedPreferences by (context.wxSharedPreferences) {}
    }
}

private fun createEncryptedSharedPreferences(context: Context): SharedPreferences {
    val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    return EncryptedSharedPreferences.create(
        context,
        "cti2_encrypted_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
}

var WxEncryptedSharedPreferences.password: String
    get() = getString("password", "") ?: ""
    set(value) {
        edit { putString("password", value) }
    }
