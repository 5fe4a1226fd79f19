/*
 * Declares local reading and removal of recent chats and of Jids pending removal; the two default
 * methods add or drop those Jids in LinphonePreferences as their xmppAddress strings.
 */
package com.belribex.cti.data.source.chat

import com.belribex.cti.data.chat.RecentChat
import com.belribex.data.models.Jid
import org.linphone.LinphonePreferences

interface ChatsLocalDataSource {
    fun getRecentChats(): Set<RecentChat>
    fun getChatJidsToRemove(): Set<Jid>

    fun removeChat(jid: Jid)
    fun removeChats(chatJids: Set<Jid>)

    fun saveRemovedChatJids(chatJids: Set<Jid>) {
        LinphonePreferences.instance().addRemovedRecentChatJids(chatJids.map { it.xmppAddress }.toSet())
    }
    fun removeRemovedChatJids(chatJids: Set<Jid>) {
        LinphonePreferences.instance().removeRemovedRecentChatJids(chatJids.map { it.xmppAddress }.toSet())
    }
}
