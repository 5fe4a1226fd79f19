/*
 * Parses a room-list IQ response into a RoomListResultIQ by pulling parser events until the
 * closing query tag. One variable holds the text of the current simple element: it is reset at
 * each start tag and read at the matching end tag. An item start tag opens a new GroupChatRoom,
 * its child end tags fill it in, and the item end tag appends it to the list. The first and last
 * result-set values become a GroupChatsPagination only when both are present.
 */
package com.belribex.cti.service.xmpp.groupchat.providers

import android.util.Log

import com.belribex.cti.data.Message
import com.belribex.cti.data.MessagesDataSource
import com.belribex.cti.data.chat.Affiliation
import com.belribex.cti.service.xmpp.groupchat.data.GroupChatRoom
import com.belribex.cti.service.xmpp.groupchat.data.GroupChatsPagination
import com.belribex.cti.service.xmpp.groupchat.elements.RoomListResultIQ
import com.belribex.cti.util.TAG
import com.belribex.data.models.Jid

import org.jivesoftware.smack.provider.IQProvider
import org.jivesoftware.smack.util.PacketParserUtils
import org.jxmpp.util.XmppDateTime
import org.xmlpull.v1.XmlPullParser

class RoomListProvider : IQProvider<RoomListResultIQ>() {

    override fun parse(parser: XmlPullParser, initialDepth: Int): RoomListResultIQ {

        val rooms = arrayListOf<GroupChatRoom>()

        var pagination: GroupChatsPagination? = null

        var room: GroupChatRoom? = null

        var currentElementTextValue: String? = null
        var first: String? = null
        var last: String? = null

        var done = false
        while (!done) {
            val eventType = parser.next()
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    // Cleared at every start tag so that an element without text reads null
                    // instead of the previous element's text.
                    currentElementTextValue = null
                    if (parser.name == "item") {
                        val jid = parser.getAttributeValue(null, "jid")
                        // Replaces any room in progress; child end tags until the next item end
                        // tag apply to this room.
                        room = GroupChatRoom(Jid(jid))
                    }
                }
                XmlPullParser.END_TAG -> {
                    when (parser.name) {
                        "item" -> {
                            room?.let {
                                Log.i(TAG, "Retrieved group chat room from server: $it")
                                rooms.add(it)
                            }
                            room = null
                        }
                        "affiliation" -> {
                            room?.let {
                                // Missing text gives UNKNOWN. An unrecognized value makes
                                // fromString throw IllegalArgumentException, which is logged and
                                // also mapped to UNKNOWN.
                                it.currentUserAffiliation = if (currentElementTextValue == null) Affiliation.UNKNOWN else try {
                                    Affiliation.fromString(currentElementTextValue!!)
                                } catch (e: IllegalArgumentException) {
                                    Log.e(TAG, "Error parser Affiliation: $currentElementTextValue")
                                    e.printStackTrace()
                                    Affiliation.UNKNOWN
                                }
                            }
                        }
                        "missed" -> {
                            // An empty missed element counts as 0, and text such as "3" becomes 3.
                            // Non-numeric text throws NumberFormatException out of parse. The
                            // assignment also saves the count through the room's setter.
                            val missed = if (currentElementTextValue == null) 0 else Integer.valueOf(currentElementTextValue!!)
                            room?.missedMessagesCount = missed
                            // A count of zero marks this room's stored conversation as read.
                            if (missed == 0) {
                                room?.let {
                                    MessagesDataSource.getInstance().markGroupChatAsRead(it.jid.bare)
                                }
                            }
                        }
                        "date" -> {
                            // The date setter also stamps any last message already parsed, so date
                            // and message may arrive in either order.
                            currentElementTextValue?.let {
                                room?.let {
                                    it.date = XmppDateTime.parseDate(currentElementTextValue!!)
                                }
                            }
                            room?.let {
                                it.lastMessage?.`when` = room!!.date
                            }
                        }
                        "subject" -> {
                            room?.let {
                                it.subject = currentElementTextValue ?: ""
                            }
                        }
                        "message" -> {
                            // The element text is parsed as a serialized message stanza, and the
                            // lastMessage setter copies the room's current date onto it.
                            currentElementTextValue?.let {
                                val message = PacketParserUtils.parseStanza(it) as org.jivesoftware.smack.packet.Message
                                room?.let {
                                    it.lastMessage = Message.parseGroupChatMessagePacket(message)
                                }
                            }
                            room?.let {
                                if (it.date != null) {
                                    it.lastMessage?.`when` = it.date
                                }
                            }
                        }
                        "first" -> {
                            // These keep the result-set boundaries until the set end tag reads
                            // them together.
                            first = currentElementTextValue
                        }
                        "last" -> {
                            last = currentElementTextValue
                        }
                        "set" -> {
                            // A page with only one boundary leaves pagination null.
                            if (null != first && null != last) {
                                pagination = GroupChatsPagination(first, last)
                            }
                        }
                        "query" -> done = true
                    }
                }
                // Holds the most recent text event, which a simple element's end tag reads as its
                // value.
                XmlPullParser.TEXT -> currentElementTextValue = parser.text
            }
        }

        return RoomListResultIQ(rooms, pagination)
    }

}
