/*
 * Runnable labelled "SyncTask"; its groupChatManager must be set before run, or lateinit throws.
 */
package com.belribex.cti.data.source.groupchat

import com.belribex.cti.service.xmpp.groupchat.GroupChatManager

class SyncGroupChatOnConnectionThread(
    val execution: (GroupChatManager) -> Unit
) : RunnableOnConnectionThread("SyncTask", execution)
