/*
 * Carries the rooms and optional pagination that RoomListProvider parses from a room-list
 * response.
 */
package com.belribex.cti.service.xmpp.groupchat.elements

import com.belribex.cti.service.xmpp.groupchat.data.GroupChatRoom
import com.belribex.cti.service.xmpp.groupchat.data.GroupChatsPagination

import org.jivesoftware.smack.packet.IQ

class RoomListResultIQ(val rooms: List<GroupChatRoom>, val pagination: GroupChatsPagination?) : IQ(RoomListIQ.ElementName, RoomListIQ.Namespace) {

    /**
     * Adds no child content; the parsed data lives only in the properties.
     */
    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        return xml
    }

    override fun toString(): String {
        return "RoomListResultIQ(rooms=$rooms, pagination=$pagination)"
    }
}
