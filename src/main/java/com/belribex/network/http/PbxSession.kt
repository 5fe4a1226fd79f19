/*
 * Persists the PBX session cookies from HTTP responses in encrypted preferences and replays them
 * on later requests. savePbxSession reads the response's Set-Cookie headers and stores the
 * PHPSESSID and __rc values and their expiry timestamps under fixed keys. pbxSessionCookies reads
 * those same keys and attaches the cookies to a request. clearPbxSession removes all four keys.
 */
package com.belribex.network.http

import androidx.core.content.edit
import com.belribex.core.prefs.WxEncryptedSharedPreferences
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.cookie
import io.ktor.client.statement.HttpResponse
import io.ktor.http.decodeURLQueryComponent
import io.ktor.http.setCookie
import io.ktor.util.date.GMTDate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Only savePbxSession takes this lock; the reads and clearPbxSession run without it.
 */
private val mutex = Mutex()

val WxEncryptedSharedPreferences.phpSessionId: String?
    get() = getString("PHPSESSID_PBX", null)

/**
 * Returns 0 when no expiry was stored, which GMTDate turns into the epoch.
 */
val WxEncryptedSharedPreferences.phpSessionExpiration: Long
    get() = getLong("PHPSESSID_PBX_EXPAIR", 0L)

val WxEncryptedSharedPreferences.rc: String?
    get() = getString("__rc_sessid", null)

fun clearPbxSession(sharedPreferences: WxEncryptedSharedPreferences) {
    sharedPreferences.edit {
        remove("PHPSESSID_PBX")
        remove("PHPSESSID_PBX_EXPAIR")
        remove("__rc_sessid")
        remove("RC_PBX_EXPIRATION")
    }
}

fun HttpRequestBuilder.pbxSessionCookies(sharedPreferences: WxEncryptedSharedPreferences) {
    val phpSessioncookie = sharedPreferences.phpSessionId
    val expiration = sharedPreferences.phpSessionExpiration
    val rc = sharedPreferences.rc
    // Read by raw key, so it must match the key written in savePbxSession.
    val rcExpiration = sharedPreferences.getLong("RC_PBX_EXPIRATION", 0L)

    if (phpSessioncookie != null) {
        cookie(
            name = "PHPSESSID",
            value = phpSessioncookie,
            expires = GMTDate(expiration),
            domain = url.host,
            path = "/",
        )
    }

    if (rc != null) {
        cookie(
            name = "__rc",
            value = rc,
            expires = GMTDate(rcExpiration),
            domain = url.host,
            path = "/",
        )
    }
}

suspend fun HttpResponse.savePbxSession(sharedPreferences: WxEncryptedSharedPreferences): HttpResponse {
    val cookies = setCookie()
    // find keeps only the first match if a cookie name repeats.
    val phpCookie = cookies.find { it.name == "PHPSESSID" }
    val rcCookie = cookies.find { it.name == "__rc" }

    mutex.withLock {
        sharedPreferences.edit {
            // A missing cookie or expiry leaves the previously stored value in place rather than
            // clearing it.
            if (phpCookie != null) {
                putString("PHPSESSID_PBX", phpCookie.value)

                val expires = phpCookie.expires
                if (expires != null) {
                    putLong("PHPSESSID_PBX_EXPAIR", expires.timestamp)
                }
            }

            if (rcCookie != null) {
                // Only __rc is URL-decoded with plus as space, so "a+b%3D" is stored as "a b=";
                // PHPSESSID is stored raw.
                putString("__rc_sessid", rcCookie.value.decodeURLQueryComponent(plusIsSpace = true))

                val expires = rcCookie.expires
                if (expires != null) {
                    putLong("RC_PBX_EXPIRATION", expires.timestamp)
                }
            }
        }
    }
    // Returns the same response so the call can be chained.
    return this
}
