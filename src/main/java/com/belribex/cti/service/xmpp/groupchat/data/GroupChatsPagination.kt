/*
 * Carries the first and last result-set boundaries of one room-list page.
 */
package com.belribex.cti.service.xmpp.groupchat.data

data class GroupChatsPagination(val first: String, val last: String)
