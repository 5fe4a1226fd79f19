/*
 * Parses colon-separated header text into a MessageSummary: each line becomes a key/value pair,
 * then the waiting flag, account and two counters are read from known keys.
 */
package com.belribex.cti.data.sip

data class MessageSummary(
    val hasWaitingMessages: Boolean,
    val messageAccount: String,
    val readCount: Int,
    val unreadCount: Int
) {
    companion object {
        fun parse(text: String): MessageSummary {
            // Keys are not trimmed, and values are. For duplicate keys toMap keeps the last one. A
            // line with no colon gives a null value.
            val map = text
                .lines()
                .mapNotNull { line ->
                    val splitted = line.split(":", limit = 2)
                    when (splitted.size) {
                        0 -> null
                        1 -> Pair(splitted[0], null)
                        else -> Pair(splitted[0], splitted[1].trim())
                    }
                }
                .toMap()

            // The match is exact and case-sensitive, and a missing key makes the flag false.
            val hasWaitingMessages = map["Messages-Waiting"] == "yes"
            val messageAccount = map["Message-Account"] ?: ""

            // For "Voice-Message: 2/8 (0/0)" this yields ["2", "8"]; only the text before the
            // first space counts.
            val counters = map["Voice-Message"]
                ?.split(" ")
                ?.firstOrNull()
                ?.split("/", limit = 2)

            // A missing or non-numeric count falls back to 0.
            val readCount = try {
                counters?.firstOrNull()?.toInt() ?: 0
            } catch (ex: NumberFormatException) {
                0
            }

            val unreadCount = try {
                counters
                    ?.drop(1)
                    ?.firstOrNull()
                    ?.toInt() ?: 0
            } catch (ex: NumberFormatException) {
                0
            }

            return MessageSummary(hasWaitingMessages, messageAccount, unreadCount, readCount)
        }
    }
}
