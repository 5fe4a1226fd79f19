/*
 * Holds optional profile fields; displayLanguage names the language in the default locale, so "de"
 * gives "German" under an English default, and a null language stays null.
 */
package com.belribex.cti.service.xmpp.presence

import java.util.Locale

data class ProfileData(
    val email:String? = null,
    val authProvider: String? = null,
    val profileUrl: String? = null,
    val photoUrl: String? = null,
    val gender: String? = null,
    val language: String? = null,
    val parentHostUrl: String? = null
) {
    val displayLanguage: String? = if (language != null) Locale(language).displayLanguage else null
}
