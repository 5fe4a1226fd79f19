/*
 * Typed SharedPreferences accessors for fixed setting keys, each setter writing through androidx
 * edit, which applies asynchronously by default. certificateValidationEnabled has no key of its
 * own: it reads and writes the inverse of trustAllCertificates. The host and port setters write
 * the same value to a primary key and an "_ALT" key, but the getters read only the primary.
 * changesFlow turns the change listener into a Flow that lives as long as its collector.
 */
package com.belribex.core

import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

var SharedPreferences.trustAllCertificates: Boolean
    get() = getBoolean("trust_all_certificates", false)
    set(value) {
        edit {
            putBoolean("trust_all_certificates", value)
        }
    }

var SharedPreferences.certificateValidationEnabled: Boolean
    get() = !trustAllCertificates
    set(value) {
        trustAllCertificates = !value
    }

var SharedPreferences.debug: Boolean
    get() = getBoolean("debug_mode", false)
    set(value) {
        edit {
            putBoolean("debug_mode", value)
        }
    }

var SharedPreferences.username: String
    get() = getString("username", "") ?: ""
    set(value) {
        edit {
            putString("username", value)
        }
    }

// Emits (preferences, key) for every changed key until the collector is cancelled
fun SharedPreferences.changesFlow(): Flow<Pair<SharedPreferences, String>> =
    callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            if (key == null) return@OnSharedPreferenceChangeListener
            // trySendBlocking blocks the listener's thread while the channel buffer is full, so no
            // change is lost.
            trySendBlocking(Pair(this@changesFlow, key))
        }

        registerOnSharedPreferenceChangeListener(listener)

        // Keeps the flow open until cancellation, then unregisters so the listener is not left
        // attached.
        awaitClose {
            unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

var SharedPreferences.currentHost: String?
    get() = getString("CURRENT_HOST", null)
    set(value) = edit {
        putString("CURRENT_HOST", value)
        putString("CURRENT_HOST_ALT", value)
    }

/**
 * The port is stored as text, and "443" is returned when the key is absent.
 */
var SharedPreferences.currentPort: String
    get() = getString("CURRENT_PORT", "443") ?: "443"
    set(value) = edit {
        putString("CURRENT_PORT", value)
        putString("CURRENT_PORT_ALT", value)
    }
