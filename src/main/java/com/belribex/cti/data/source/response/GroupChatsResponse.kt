/*
 * Bundles a list of group chats with pagination details, which may be absent.
 */
package com.belribex.cti.data.source.response

import com.belribex.cti.data.chat.GroupChat
import com.belribex.cti.service.xmpp.groupchat.data.GroupChatsPagination

data class GroupChatsResponse(
    val groupChats: List<GroupChat>,
    val pagination: GroupChatsPagination?
)
