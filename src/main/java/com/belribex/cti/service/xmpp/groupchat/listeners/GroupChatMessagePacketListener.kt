/*
 * Callback that receives a raw Smack message stanza from a group chat.
 */
package com.belribex.cti.service.xmpp.groupchat.listeners

interface GroupChatMessagePacketListener {

    fun onGroupChatMessageReceived(message: org.jivesoftware.smack.packet.Message)

}
