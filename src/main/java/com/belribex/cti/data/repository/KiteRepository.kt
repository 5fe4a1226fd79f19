/*
 * Forwards chat close, chat transfer and incoming-message delivery events to the running
 * ObserverService. Each call runs on Dispatchers.IO, so callers suspend rather than block.
 */
package com.belribex.cti.data.repository

import com.belribex.cti.data.chat.IChat
import com.belribex.cti.service.ObserverService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class KiteRepository {

    suspend fun closeKiteChat(toJid: String, currentExtension: String) {
        withContext(Dispatchers.IO) {
            // When ObserverService.instance is null, the ?. call skips the send and the method
            // returns normally, so callers get no sign that nothing went out.
            ObserverService.instance?.sendCloseKiteChatEventSync(toJid, currentExtension)
        }
    }

    suspend fun transferKiteChat(kiteJid: String, toExtension: String) {
        withContext(Dispatchers.IO) {
            ObserverService.instance?.sendTransferKiteChatEventSync(kiteJid, toExtension)
        }
    }

    suspend fun sendKiteIncomingMessageDelivered(chat: IChat, msgId: String) {
        withContext(Dispatchers.IO) {
            ObserverService.instance?.sendKiteIncomingMessageDelivered(chat, msgId)
        }
    }
}
