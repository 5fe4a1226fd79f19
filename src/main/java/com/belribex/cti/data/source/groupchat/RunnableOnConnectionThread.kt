package com.belribex.cti.data.source.groupchat

import com.belribex.cti.service.xmpp.groupchat.GroupChatManager

open class RunnableOnConnectionThread(
    val taskName: String? = null,
    val executionBlock: (GroupChatManager) -> Unit
) : Runnable {
    // Must be assigned before the task is run.
    lateinit var groupChatManager: GroupChatManager

    /**
     * Throws UninitializedPropertyAccessException if groupChatManager was never assigned.
     */
    override fun run() {
        executionBlock(groupChatManager)
    }

}
