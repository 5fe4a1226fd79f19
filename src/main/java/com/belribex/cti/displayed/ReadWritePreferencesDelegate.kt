/*
 * Per-room persistence contract for the displayed state JSON, the enabled flag and the last seen
 * time.
 */
package com.belribex.cti.displayed

interface ReadWritePreferencesDelegate {
    fun saveDisplayedState(roomJid: String, jsonState: String)
    fun saveDisplayedEnabledState(roomJid: String, state: Boolean)
    fun saveLastSeenState(roomJid: String, state: Long)

    fun readDisplayedState(roomJid: String): String
    fun readDisplayedEnabledState(roomJid: String): Boolean
    fun readLastSeenState(roomJid: String): Long
}
