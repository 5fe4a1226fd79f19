/*
 * Callback for a group chat room that the current user can no longer use.
 */
package com.belribex.cti.service.xmpp.groupchat.listeners

interface GroupChatEventsListener {

    fun onGroupChatRoomNotAvailableForCurrentUser(roomJid: String?)

}
