/*
 * Callback for a colleague's chat state change in a group chat room.
 */
package com.belribex.cti.service.xmpp.groupchat.listeners

import org.jivesoftware.smackx.chatstates.ChatState

interface GroupChatUserStateListener {

    fun groupChatUserStateChanged(roomJid: String, colleagueJid: String, state: ChatState)

}
