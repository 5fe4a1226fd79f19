/*
 * Holds the room JID, subject and initial member JIDs for creating a group chat.
 */
package com.belribex.cti.data.source.params.chat

import com.belribex.data.models.Jid

data class CreateGroupChatParam(
    val jid: String,
    val subject: String,
    val userJids: Set<Jid>
)
