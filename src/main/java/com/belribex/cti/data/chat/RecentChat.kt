/*
 * Records a recently used chat and converts it to and from a JSON string. Equality and hashing use
 * only jid, so entries that differ in name or group flag compare equal.
 */
package com.belribex.cti.data.chat

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

data class RecentChat @JvmOverloads constructor(
    val jid: String,
    val isGroupChat: Boolean = false,
    val name: String = ""
) {
    fun toJson(): String {
        val json = JSONObject().apply {
            put("jid", jid)
            put("isGroupChat", isGroupChat)
            // Stored under chatName, the key that fromJson reads back.
            put("chatName", name)
        }

        return json.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RecentChat

        return jid == other.jid
    }

    override fun hashCode(): Int {
        return jid.hashCode()
    }

    companion object {
        @JvmStatic
        @Suppress("unused")
        fun fromJson(json: String): RecentChat? {
            try {
                val obj = JSONObject(json)

                // optString and optBoolean fall back to defaults for missing keys rather than
                // throwing, so only unparsable JSON reaches the null return.
                val jid = obj.optString("jid")
                val isGroupChat = obj.optBoolean("isGroupChat")
                val name = obj.optString("chatName")

                return RecentChat(jid, isGroupChat, name)

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return null
        }
    }
}
