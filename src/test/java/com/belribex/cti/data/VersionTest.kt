package com.belribex.cti.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** PBX version comparison behind the WebRTC capability check. */
class VersionTest {

    @Test
    fun comparesSegmentsNumerically() {
        val min = Version.parse("5.01.20200324.2")
        assertEquals(0, Version.parse("5.1.20200324.2~a1b2").compareTo(min))  // commit ref ignored
        assertTrue(Version.parse("5.2") > min)                                  // shorter, padded with 0
        assertTrue(Version.parse("5.01.20200324") < min)
        assertTrue(Version.parse("10.0") > Version.parse("9.9"))                // numeric, not text
        assertTrue(Version.parse("5.x.2") < Version.parse("5.1"))               // non-number is 0
        assertEquals("a1b2", Version.parse("5.1~a1b2").commitRef)
        assertEquals(Version.parse("5.1~a"), Version.parse("5.1"))
    }
}
