/*
 * Runnable labelled "JoinTask"; its groupChatManager must be set before run, or lateinit throws.
 */
package com.belribex.cti.data.source.groupchat

import com.belribex.cti.service.xmpp.groupchat.GroupChatManager

class JoinGroupChatOnConnectionThread(
    val execution: (GroupChatManager) -> Unit
) : RunnableOnConnectionThread("JoinTask", execution)
