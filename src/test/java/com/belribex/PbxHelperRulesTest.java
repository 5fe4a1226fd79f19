/*
 * Checks PbxHelper's number normalising and base URL building against fixed inputs and outputs.
 * One test sets the private static externalLinePrefix by reflection and clears it afterwards,
 * because that static outlives the test.
 */
package com.belribex;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PbxHelper's number and URL rules. */
@RunWith(RobolectricTestRunner.class)
public class PbxHelperRulesTest {

    @After
    public void stopKoin() {
        // Clears Koin's global context after each test so the next test's app can start its own.
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void normalizeNumberWithoutPrefix() {
        // Spaces and brackets are dropped and the leading plus is kept.
        assertEquals("+3902555", PbxHelper.normalizeNumber("+39 (02) 555"));
        assertEquals("*21#", PbxHelper.normalizeNumber("*21#"));
        assertEquals("201@pbx", PbxHelper.normalizeNumber("2-01@pbx"));    // host kept, user cleaned
        assertEquals("sip:a.b@pbx", PbxHelper.normalizeNumber("sip:a.b@pbx")); // SIP user left alone
    }

    @Test
    public void normalizeNumberAddsExternalLinePrefix() throws Exception {
        // The prefix is what getUserDetails stores from the PBX config.
        Field f = PbxHelper.class.getDeclaredField("externalLinePrefix");
        f.setAccessible(true);
        f.set(null, "0");
        try {
            // Ten digits count as external and get the "0" prefix, while seven digits stay
            // internal.
            assertEquals("05551234567", PbxHelper.normalizeNumber("555-123-4567"));
            assertEquals("1234567", PbxHelper.normalizeNumber("1234567"));          // short: internal
            assertEquals("+15551234567", PbxHelper.normalizeNumber("+15551234567"));
            assertEquals("05551234567", PbxHelper.normalizeNumber("05551234567"));  // already prefixed
            assertEquals("sip:05551234567@pbx", PbxHelper.normalizeNumber("sip:5551234567@pbx"));
        } finally {
            // In finally, so a failed assertion still leaves no prefix for the other tests.
            f.set(null, null);
        }
    }

    @Test
    public void baseUrl() {
        assertEquals("https://pbx.example:443", PbxHelper.baseUrl("pbx.example", "443"));
        // An IPv6 literal gets brackets so its colons aren't taken for the port separator.
        assertEquals("https://[fe80::1]:8443", PbxHelper.baseUrl("fe80::1", "8443"));
    }
}
