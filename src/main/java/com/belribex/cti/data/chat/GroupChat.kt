/*
 * Represents a group chat identified by its bare jid and name, optionally backed by a
 * GroupChatRoom that supplies the subject, date and last message. Only jid and name survive
 * parceling, so a recreated instance has no room and no stored date. The missed-message count
 * lives in LinphonePreferences keyed by jid, and writes are mirrored into the room when one is
 * attached.
 */
package com.belribex.cti.data.chat

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.belribex.R
import com.belribex.cti.data.Message
import com.belribex.cti.service.xmpp.groupchat.data.GroupChatRoom
import java.util.Date
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.linphone.LinphonePreferences

data class GroupChat(override val jid: String, override var name: String) : IChat {

    /**
     * A date set explicitly takes priority; otherwise the attached room's date is used, or null
     * when there is no room.
     */
    var lastActionDate: Date? = null
        get() = field ?: room?.date

    override fun isGroupChat() = true

    private var room: GroupChatRoom? = null
    var missedMessagesCount: Int
        get() = LinphonePreferences.instance().getMissedGCRoom(jid)
        set(value) {
            room?.missedMessagesCount = value
            LinphonePreferences.instance().setMissedGCRoom(jid, value)
        }

    val lastMessage: Message?
        get() = room?.lastMessage

    constructor(room: GroupChatRoom) : this(room.jid.bare, room.subject) {
        this.room = room
    }

    /**
     * Reads jid and then name, the same order in which writeToParcel writes them.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!)

    constructor(jid: String, name: String, lastActionDate: Date) : this(jid, name) {
        this.lastActionDate = lastActionDate
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(jid)
        dest.writeString(name)
    }

    override fun describeContents() = 0

    // A group chat is identified by its jid only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GroupChat

        if (jid != other.jid) return false

        return true
    }

    /**
     * Hashes only jid to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return jid.hashCode()
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GroupChat> {
            override fun createFromParcel(parcel: Parcel) = GroupChat(parcel)
            override fun newArray(size: Int) = arrayOfNulls<GroupChat>(size)
        }

        @JvmStatic
        fun defaultName(ctx: Context): String = ctx.getString(R.string.conference)
    }
}
