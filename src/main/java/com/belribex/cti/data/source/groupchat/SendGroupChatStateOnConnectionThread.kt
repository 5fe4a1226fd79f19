/*
 * Runnable labelled "SendChatStateTask"; its groupChatManager must be set before run, or lateinit
 * throws.
 */
package com.belribex.cti.data.source.groupchat

import com.belribex.cti.service.xmpp.groupchat.GroupChatManager

class SendGroupChatStateOnConnectionThread(
    val execution: (GroupChatManager) -> Unit
) : RunnableOnConnectionThread("SendChatStateTask", execution)
