/*
 * Holds one group chat room's state as read from the server, keeping the last message's timestamp
 * tied to the room's date.
 */
package com.belribex.cti.service.xmpp.groupchat.data

import com.belribex.cti.data.Message
import com.belribex.cti.data.chat.Affiliation
import com.belribex.data.models.Jid

import java.util.Date

import org.linphone.LinphonePreferences

class GroupChatRoom(val jid: Jid) {
    var currentUserAffiliation: Affiliation = Affiliation.UNKNOWN
    /**
     * Both this setter and the date setter keep lastMessage.when equal to date, whichever of the
     * two is assigned first.
     */
    var lastMessage: Message? = null
        set(value) {
            value?.`when` = date
            field = value
        }
    var missedMessagesCount = 0
        set(value) {
            field = value
            LinphonePreferences.instance().setMissedGCRoom(jid.bare, field)
        }
    var date: Date = Date()
        set(value) {
            lastMessage?.`when` = value
            field = value
        }
    var subject: String = ""

    override fun toString(): String {
        return "GroupChatRoom(jid='$jid', currentUserAffiliation=$currentUserAffiliation, subject='$subject', missedCount=$missedMessagesCount, date='$date', lastMessage=$lastMessage)"
    }
}
