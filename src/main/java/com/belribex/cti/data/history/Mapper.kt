/*
 * Converts a PBX voicemail record from the network model into a Voicemail row. It splits the
 * caller id into a name and a phone, and falls back to defaults when numeric fields are malformed.
 */
package com.belribex.cti.data.history

import com.belribex.network.models.PbxVoiceMail

fun PbxVoiceMail.toCallGroupsEvent(voicemailExtension: String, groupName: String): Voicemail {

    // callerId has the form "Name" <number>
    val parts = callerId?.split("<", limit = 2)
    // Without "<", phone ends up empty and name keeps the whole callerId minus quotes.
    val name = parts?.firstOrNull()?.replace("\"","")?.trim()
    val phone = parts?.getOrNull(1)?.replace(">","")?.trim()

    // originTime is read as seconds and scaled to milliseconds, so "1700" becomes 1700000; a null
    // or non-numeric value gives 0.
    val timestamp = try{ originTime?.toLong()?.times(1000) ?: 0L}catch(e:NumberFormatException){
        0L
    }
    // A non-numeric duration becomes null rather than 0.
    val durationLong: Int? = try{ duration?.toInt()}catch(e:NumberFormatException){
        null
    }

    // Any folder other than inbox, in any letter case, marks the row viewed, so a null folder does
    // too; the row counts as a voicemail only when path is non-empty.
    return Voicemail(
        messageId = msgId.orEmpty(),
        voicemailExtension = voicemailExtension,
        viewed = folder?.lowercase() != "inbox",
        callerId = callerId.orEmpty(),
        name = name.orEmpty(),
        phone = phone.orEmpty(),
        groupName = groupName,
        timeMs = timestamp,
        isVoicemail = !path.isNullOrEmpty(),
        duration = durationLong,
        remotePath = path,
    )
}
