/*
 * Removes single chats by updating Linphone preferences, with no server call shown.
 */
package com.belribex.cti.data.source.singlechat

import com.belribex.cti.data.source.chat.ChatsRemoteDataSource
import com.belribex.data.models.Jid
import org.linphone.LinphonePreferences

object SingleChatsRemoteDataSource : ChatsRemoteDataSource {
    override suspend fun removeChats(chatJids: Set<Jid>): Set<Jid> {
        // Failures are printed and swallowed. The empty set is returned whether or not the removal
        // succeeded.
        try {
            LinphonePreferences.instance().removeRecentChats(chatJids)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return emptySet()
    }
}
