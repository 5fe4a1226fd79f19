/*
 * Pairs a voicemail with its record, which may be null.
 */
package com.belribex.cti.data.history

data class VoicemailWithRecord(
    val voicemail: Voicemail,
    val record: VoicemailRecord?,
)
