/*
 * Paging request for group chats in a room domain, capped at max items and bounded by optional
 * time strings.
 */
package com.belribex.cti.data.source.params.chat

data class GroupChatsRequestParam(
    val groupChatRoomDomain: String,
    val max: Int,
    val timeMillisBefore: String? = null,
    val timeMillisAfter: String? = null
) {
    /**
     * True only when neither time bound is set.
     */
    fun isFirstPage(): Boolean = timeMillisBefore == null && timeMillisAfter == null
}
