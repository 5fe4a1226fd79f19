/*
 * Callback for a room join that failed because registration is required.
 */
package com.belribex.cti.service.xmpp.groupchat.listeners

interface GroupChatJoinRoomErrorListener {

    fun onRegistrationRequired()
}
