/*
 * Checks MessageSummary.parse, which turns a message-summary body into a waiting flag, an account
 * and two counters, and the defaults it falls back to when lines are missing or malformed.
 */
package com.belribex.cti.data.sip

import org.junit.Assert.assertEquals
import org.junit.Test

/** Parsing of the SIP message-summary body behind the voicemail counters. */
class MessageSummaryTest {

    @Test
    fun parsesWaitingAccountAndCounters() {
        val s = MessageSummary.parse(
            "Messages-Waiting: yes\r\nMessage-Account: sip:201@pbx\r\nVoice-Message: 2/8 (0/0)\r\n"
        )
        // The constructor takes the old count before the new one.
        assertEquals(MessageSummary(true, "sip:201@pbx", 8, 2), s) // new/old: 2 unread, 8 read
    }

    @Test
    fun missingOrBadPartsGiveDefaults() {
        assertEquals(MessageSummary(false, "", 0, 0), MessageSummary.parse("Messages-Waiting: no"))
        // A capitalised Yes does not set waiting, and an unreadable old count becomes 0 while the
        // new count 3 survives.
        assertEquals(MessageSummary(false, "", 0, 3), MessageSummary.parse("Messages-Waiting: Yes\nVoice-Message: 3/x"))
        assertEquals(MessageSummary(false, "", 0, 0), MessageSummary.parse("Voice-Message"))
    }
}
