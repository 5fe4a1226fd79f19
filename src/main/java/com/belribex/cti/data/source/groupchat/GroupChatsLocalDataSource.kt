/*
 * Keeps the local record of recent group chats, stored in LinphonePreferences, using a conference
 * config and a message store that Koin injects. Reads go straight to preferences. Removing chats
 * clears four things for each jid: the recent-chat entry, the last history request time, the
 * missed-room marker and the stored messages.
 */
package com.belribex.cti.data.source.groupchat

import com.belribex.cti.data.MessagesDataSource
import com.belribex.cti.data.chat.GroupChat
import com.belribex.cti.data.chat.RecentChat
import com.belribex.cti.data.source.chat.ChatsLocalDataSource
import com.belribex.data.ConferenceConfigRepository
import com.belribex.data.models.Jid
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.linphone.LinphonePreferences

object GroupChatsLocalDataSource : ChatsLocalDataSource, KoinComponent {

    private val conferenceConfigRepository: ConferenceConfigRepository by inject()
    private val messagesDataSource: MessagesDataSource by inject()

    override fun getRecentChats(): Set<RecentChat> {
        return LinphonePreferences.instance().recentGroupChats
    }

    override fun getChatJidsToRemove(): Set<Jid> {
        val conferenceConfig = conferenceConfigRepository.conferenceConfig
        // Only removed jids that the conference config accepts as group chat XMPP addresses are
        // returned, and a null entry throws because of !!.
        return LinphonePreferences.instance().removedRecentChatJids
            .filter { conferenceConfig.isGroupChatXmppAddress(it!!) }
            .map { Jid(it!!) }
            .toSet()
    }

    override fun removeChat(jid: Jid) {
        // Delegating keeps single and bulk removal clearing the same stores.
        removeChats(setOf(jid))
    }

    override fun removeChats(chatJids: Set<Jid>) {
        LinphonePreferences.instance().removeRecentChats(chatJids)
        LinphonePreferences.instance().removeGroupChatsLastTimeHistoryRequest(chatJids)
        LinphonePreferences.instance().removeMissedGCRoom(chatJids)
        messagesDataSource.removeGroupChatsMessages(chatJids)
    }

    fun saveChat(chat: GroupChat) {
        LinphonePreferences.instance().addRecentChat(RecentChat(chat.jid, true, chat.name))
    }
}
