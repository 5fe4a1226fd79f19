/*
 * Builds PBX credentials from the login and password in the settings preferences, which default to
 * empty strings, and from the alternate host and port in the Linphone preferences; it throws if
 * either of those two is null.
 */
package com.belribex.cti.util

import android.app.Application
import android.content.Context
import com.belribex.R
import com.belribex.cti.data.PbxCredentials
import org.linphone.LinphonePreferences

fun Application.getAccountCredentials(): PbxCredentials {
    val sharedPref = getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE)
    val password = sharedPref.getString("password", "") ?: ""
    val port = LinphonePreferences.instance().currentPortAlt
    val login = sharedPref.getString("username", "") ?: ""
    val host = LinphonePreferences.instance().currentHostAlt
    return PbxCredentials(login, password, host!!, port!!)
}
