/*
 * Preference keys and cookie names shared by the HTTP layer, plus the product name that
 * getHttpUserAgent puts in front of the app version.
 */
package com.belribex.network.http

internal const val PHP_SESSION_EXPIRATION_PREF_KEY = "PHPSESSID_PBX_EXPAIR"

internal const val PASSWORD_PREF_KEY = "password"
internal const val RC_PREF_KEY = "__rc_sessid"
internal const val USERNAME_PREF_KEY = "username"
internal const val RC_EXPIRATION_PREF_KEY = "RC_PBX_EXPIRATION"

internal const val RC_COOKIE_NAME = "__rc"

internal const val USER_AGENT_NAME = "Mobile Collaboration"
internal const val PHP_SESSION_ID_PREF_KEY = "PHPSESSID_PBX"

internal const val PHP_SESSION_ID_COOKIE_NAME = "PHPSESSID"
