/*
 * Runnable labelled "RemoveRoomTask"; its groupChatManager must be set before run, or lateinit
 * throws.
 */
package com.belribex.cti.data.source.groupchat

import com.belribex.cti.service.xmpp.groupchat.GroupChatManager

class RemoveRoomOnConnectionThread(
    val execution: (GroupChatManager) -> Unit
) : RunnableOnConnectionThread("RemoveRoomTask", execution)
