/*
 * Holds a group chat JID with an optional new subject and member additions and removals.
 */
package com.belribex.cti.data.source.params.chat

import com.belribex.data.models.Jid

data class EditGroupChatParam(
    val jid: String,
    var newSubject: String = "",
    var memberJidsToAdd: Set<Jid> = emptySet(),
    var memberJidsToRemove: Set<Jid> = emptySet()
)
