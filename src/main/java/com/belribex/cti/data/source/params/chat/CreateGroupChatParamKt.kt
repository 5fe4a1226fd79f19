/*
 * Builds a group chat room JID from the current user's extension, the current time in milliseconds
 * and the configured group chat domain.
 */
@file:JvmName("CreateGroupChatParamKt")

package com.belribex.cti.data.source.params.chat

import android.util.Log
import com.belribex.cti.App
import com.belribex.cti.service.xmpp.groupchat.GroupChatManager
import com.belribex.data.models.ConferenceConfig

fun generateGroupChatJid(conferenceConfig: ConferenceConfig): String {
    val groupChatDomain = conferenceConfig.groupChatDomain
    val app = App.getInstance()
    val currentUserId = app?.currentExtension
    Log.i(GroupChatManager.TAG, "generateGroupChatJid groupChatDomain: $groupChatDomain currentUserExtension: $currentUserId")
    // Returns an empty string when the domain, the App instance or its extension is missing, so
    // callers must check for it.
    if(groupChatDomain.isEmpty() || currentUserId == null || currentUserId.isEmpty()) return ""

    val epochMillis = System.currentTimeMillis()
    // Extension 1001, time T and domain D give 1001_T@D.
    return "${currentUserId}_${epochMillis}@$groupChatDomain"
}
