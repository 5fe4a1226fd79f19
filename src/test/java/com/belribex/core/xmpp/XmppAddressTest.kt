/*
 * Checks the XMPP address parsers and the Jid built on them. A full address with a resource splits
 * into bare address, extension and domain. An address with no '@', or with two, is invalid, and
 * its name and host parse to empty strings.
 */
package com.belribex.core.xmpp

import com.belribex.data.models.Jid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The XMPP address parsers and the Jid that wraps them. */
class XmppAddressTest {

    @Test
    fun fullAddressIsSplitIntoParts() {
        // The resource "mobile" appears in none of bare, extension or domain.
        val jid = Jid("201@pbx.example/mobile")
        assertEquals("201@pbx.example", jid.bare)
        assertEquals("201", jid.extension)
        assertEquals("pbx.example", jid.domain)
        assertTrue(jid.isValid)
        assertEquals("201@pbx.example", "201@pbx.example".parseXmppBareAddress())
    }

    @Test
    fun addressWithoutOneAtIsInvalid() {
        assertFalse("pbx.example".isValidXmppAddress())
        assertEquals("", "pbx.example".parseXmppName())
        assertEquals("", "pbx.example/res".parseXmppHost())
        assertFalse("a@b@c".isValidXmppAddress())
        assertTrue(Jid("a@b@c").isNotValid)
    }
}
