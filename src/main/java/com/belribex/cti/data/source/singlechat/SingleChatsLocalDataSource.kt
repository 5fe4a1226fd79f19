/*
 * Keeps single-chat recent chats in Linphone preferences. Removals are written there. Removed JIDs
 * are read back and kept only where the conference config, injected through Koin, marks them as
 * single chats.
 */
package com.belribex.cti.data.source.singlechat

import com.belribex.cti.data.chat.RecentChat
import com.belribex.cti.data.source.chat.ChatsLocalDataSource
import com.belribex.data.ConferenceConfigRepository
import com.belribex.data.models.Jid
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.linphone.LinphonePreferences

object SingleChatsLocalDataSource : ChatsLocalDataSource, KoinComponent {

    private val conferenceConfigRepository: ConferenceConfigRepository by inject()

    /**
     * Delegates to removeChats so single and bulk removal share one path.
     */
    override fun removeChat(jid: Jid) {
        removeChats(setOf(jid))
    }

    override fun removeChats(chatJids: Set<Jid>) {
        LinphonePreferences.instance().removeRecentChats(chatJids)
    }

    override fun getChatJidsToRemove(): Set<Jid> {
        // The config is read once per call and then used as the filter predicate.
        val conferenceConfig = conferenceConfigRepository.conferenceConfig
        // Each stored removed JID string is wrapped as a Jid and kept only if it is a single-chat
        // JID. Duplicates collapse in the resulting set.
        return LinphonePreferences.instance().removedRecentChatJids
            .map(::Jid)
            .filter(conferenceConfig::isSingleChatJid)
            .toSet()
    }

    override fun getRecentChats(): Set<RecentChat> {
        return LinphonePreferences.instance().recentSingleChats
    }
}
