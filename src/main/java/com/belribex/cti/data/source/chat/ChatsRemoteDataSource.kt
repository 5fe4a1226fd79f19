/*
 * Declares a suspending remote removal of chats that returns a set of Jids.
 */
package com.belribex.cti.data.source.chat

import com.belribex.data.models.Jid

interface ChatsRemoteDataSource {
    suspend fun removeChats(chatJids: Set<Jid>): Set<Jid>
}
