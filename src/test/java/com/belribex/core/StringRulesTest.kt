package com.belribex.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The number and text rules of com.belribex.core.StringExt. */
class StringRulesTest {

    @Test
    fun addressExtensionAndPhoneNumber() {
        assertTrue("201".isAddress)
        assertFalse("123456".isAddress)          // longer than five
        assertFalse("*21".isAddress)             // dial symbol
        assertFalse("(12)".isAddress)

        assertTrue("12345".isExtension)
        assertFalse("123456".isExtension)
        assertFalse("12a".isExtension)
        assertFalse("".isExtension)

        assertTrue("+12345678".isPhoneNumber)
        assertFalse("12345678".isPhoneNumber)    // no "+"
        assertFalse("+1234567".isPhoneNumber)    // under eight digits
        assertFalse("+1234 5678".isPhoneNumber)  // whole string must match
    }

    @Test
    fun unescapeHtml() {
        assertEquals("a <b> & \"c\" é", "a &lt;b&gt; &amp; &quot;c&quot; &eacute;".unescapeHTML())
        assertEquals("&foo; <", "&foo; &lt;".unescapeHTML())    // unknown entity kept, scan goes on
        assertEquals("a & b", "a & b".unescapeHTML())           // '&' without ';'
        assertEquals("&lt;", "&amp;lt;".unescapeHTML())         // unescaped once, not twice
    }
}
