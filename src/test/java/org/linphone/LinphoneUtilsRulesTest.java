/*
 * Plain JUnit checks, with no Robolectric runner, of static LinphoneUtils helpers: SIP address
 * parsing, firmware version ordering, host and port joining and splitting, and call-time
 * formatting.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The address, host/port, version and time rules of LinphoneUtils. */
public class LinphoneUtilsRulesTest {

    @Test
    public void usernameFromAddress() {
        // The username is the part between the scheme and the "@"; the display name, parameters,
        // "/resource" and surrounding spaces are dropped, and a bare number comes back unchanged.
        assertEquals("201", LinphoneUtils.getUsernameFromAddress("\"Bob\" <sip:201@pbx;transport=tls>"));
        assertEquals("201", LinphoneUtils.getUsernameFromAddress("sips:201@pbx"));
        assertEquals("+3912", LinphoneUtils.getUsernameFromAddress("tel:+3912;phone-context=x"));
        assertEquals("201", LinphoneUtils.getUsernameFromAddress(" 201@pbx/res "));
        assertEquals("555", LinphoneUtils.getUsernameFromAddress("555"));
        assertNull(LinphoneUtils.getUsernameFromAddress(null));

        assertTrue(LinphoneUtils.isSipAddress("sip:201@pbx"));
        // An address with nothing before or after the "@" is not a SIP address.
        assertFalse(LinphoneUtils.isSipAddress("@pbx"));
        assertFalse(LinphoneUtils.isSipAddress("201@"));
    }

    @Test
    public void firmwareVersionComparison() {
        assertEquals(0, LinphoneUtils.compareVersionFirmware("3.85.35510.21", "3.85.35510.21"));
        assertTrue(LinphoneUtils.compareVersionFirmware("3.85.35510.20", "3.85.35510.21") < 0);
        assertTrue(LinphoneUtils.compareVersionFirmware("3.100.1", "3.85.35510.21") > 0); // numeric, not text
        assertTrue(LinphoneUtils.compareVersionFirmware("3.85", "3.85.1") < 0);            // missing part is 0
        assertEquals(0, LinphoneUtils.compareVersionFirmware("3.85.0", "3.85"));
        // A suffix after "-" is ignored, so a beta build equals its release.
        assertEquals(0, LinphoneUtils.compareVersionFirmware("3.85.35510.21-beta", "3.85.35510.21"));
        // null sorts before any version, and any version sorts after the empty string.
        assertTrue(LinphoneUtils.compareVersionFirmware(null, "1") < 0);
        assertTrue(LinphoneUtils.compareVersionFirmware("1", "") > 0);
    }

    @Test
    public void hostAndPort() {
        assertEquals("pbx:8443", LinphoneUtils.hostPortToString("pbx", "8443"));
        assertEquals("pbx", LinphoneUtils.hostPortToString("pbx", ""));
        // IPv6 hosts are bracketed for URLs; a host that is already bracketed is not wrapped
        // twice, and a null port leaves the port off.
        assertEquals("[fe80::1]:443", LinphoneUtils.hostPortToStringURL("fe80::1", "443"));
        assertEquals("[fe80::1]", LinphoneUtils.hostPortToStringURL("[fe80::1]", null));

        assertEquals("pbx", LinphoneUtils.getBaseHost("pbx:8443"));
        assertEquals("fe80::1", LinphoneUtils.getBaseHost("[fe80::1]:443"));
        assertEquals("fe80::1", LinphoneUtils.getBaseHost("fe80::1"));
        assertEquals("8443", LinphoneUtils.getBasePort("pbx:8443", "443"));
        assertEquals("8443", LinphoneUtils.getBasePort("[fe80::1]:8443", "443"));
        assertEquals("443", LinphoneUtils.getBasePort("fe80::1", "443"));
        // The default port is used when there is no port, or when the colon is followed by
        // nothing.
        assertEquals("443", LinphoneUtils.getBasePort("pbx:", "443"));
    }

    @Test
    public void secondsAsCallTime() {
        assertEquals("0:05", LinphoneUtils.secToStringTime(5));
        assertEquals("2:05", LinphoneUtils.secToStringTime(125));
        // 3725 s is 1 h (3600) plus 2 min (120) plus 5 s, so hours appear and minutes are padded
        // to two digits.
        assertEquals("1:02:05", LinphoneUtils.secToStringTime(3725));
    }
}
