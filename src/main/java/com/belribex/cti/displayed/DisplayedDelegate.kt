/*
 * Receives colleagues' displayed markers for a room; as a LifecycleOwner, its ON_STOP lets the
 * controller save state and detach it.
 */
package com.belribex.cti.displayed

import androidx.lifecycle.LifecycleOwner
import com.belribex.cti.util.SectionListItem

interface DisplayedDelegate : LifecycleOwner {

    fun onMsgDisplayedToColleague(
        roomJid: String,
        colleague: DisplayedColleague,
        msgId: String
    )

    /** All message list items the delegate currently holds */
    fun getAllMessages(): List<SectionListItem>

    fun getCurrentExtension(): String

    fun getRoomJid(): String
}
