package com.belribex.cti.data.source.singlechat

import com.belribex.cti.data.source.chat.ChatsRemoteDataSource
import com.belribex.data.models.Jid
import org.jivesoftware.smackx.pubsub.PubSubManager

/**
 * Reports no JIDs back to the caller, whatever the removal outcome.
 */
object SingleChatsRemoteDataSource : ChatsRemoteDataSource {
    override suspend fun removeChats(chatJids: Set<Jid>): Set<Jid> {
        try {
            // If no manager instance exists, the call is skipped.
            PubSubManager.getInstance()?.removeRecentJids(chatJids)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return emptySet()
    }
}
