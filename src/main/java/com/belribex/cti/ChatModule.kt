/*
 * Registers the chat feature with Koin: one shared MessagesDataSource, and a new
 * SmsConversationManager or view model on every request.
 */
package com.belribex.cti

import com.belribex.UserDetails
import com.belribex.cti.data.MessagesDataSource
import com.belribex.cti.data.chat.IChat
import com.belribex.cti.service.ObserverService
import com.belribex.cti.service.xmpp.sms.SmsConversationManager
import com.belribex.cti.ui.chat.ChatViewModel
import com.belribex.cti.ui.chatlist.ChatListViewModel
import com.belribex.cti.ui.editgroupchat.EditGroupChatViewModel
import com.belribex.data.ConferenceConfigRepository
import com.belribex.network.PbxApi
import org.jivesoftware.smack.XMPPConnection
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

val chatModule = module {
    singleOf(::MessagesDataSource)
    factory {
        // Takes the connection from the running ObserverService each time the factory runs, and
        // passes null if there is no service instance or connection.
        val connection = ObserverService.instance?.getXMPPService()?.connection as XMPPConnection?
        SmsConversationManager(connection, get<ConferenceConfigRepository>(), get<UserDetails>(), get<PbxApi>())
    }

    factory { ChatListViewModel(get()) }
    factory { EditGroupChatViewModel(get()) }
    // Callers pass the IChat as a Koin parameter.
    factory { (chat: IChat) -> ChatViewModel(chat, get()) }
}
