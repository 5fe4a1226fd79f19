/*
 * Runnable labelled "LeaveTask"; its groupChatManager must be set before run, or lateinit throws.
 */
package com.belribex.cti.data.source.groupchat

import com.belribex.cti.service.xmpp.groupchat.GroupChatManager

class LeaveGroupChatOnConnectionThread(
    val execution: (GroupChatManager) -> Unit
) : RunnableOnConnectionThread("LeaveTask", execution)
