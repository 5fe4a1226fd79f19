/*
 * Shared chat contract. nameOrDefault substitutes the localized conference name for group chats
 * whose name is empty or whitespace-only.
 */
package com.belribex.cti.data.chat

import android.content.Context
import android.os.Parcelable

interface IChat: Parcelable {
    val jid: String
    val name: String

    fun isGroupChat(): Boolean = false
}

fun IChat.nameOrDefault(context: Context): String {
    return if (isGroupChat() && name.trim().isEmpty()) {
        GroupChat.defaultName(context)
    } else {
        name
    }
}
