/*
 * Callbacks for a received collection of group chat rooms, or for a failure.
 */
package com.belribex.cti.service.xmpp.groupchat.listeners

import com.belribex.cti.service.xmpp.groupchat.data.GroupChatRoom

interface GroupChatRoomsListener {

    fun onGroupChatRoomsReceived(rooms: Collection<GroupChatRoom>)

    fun onGroupChatRoomsReceivedError()
}
