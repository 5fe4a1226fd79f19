/*
 * Callback for a received invitation to a group chat room, given by room JID.
 */
package com.belribex.cti.service.xmpp.groupchat.listeners

interface GroupChatInviteListener {

    fun onInvitationToGroupChatReceived(roomJid: String?)

}
