/*
 * Checks three things. First, the short label DeviceInfo derives from a device's user-agent name.
 * Second, whether a registration is this phone, judged by the push token in its contact. Third,
 * how groupDevicesByWebAndNotWeb splits devices into web clients and the rest. It runs under
 * Robolectric so that LinphonePreferences can be used, and it stops Koin after each test.
 */
package com.belribex.cti.service.deviceevent

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.LinphonePreferences
import org.robolectric.RobolectricTestRunner

/** Which of the user's registered devices the call-continuity sheets offer, and under what label. */
@RunWith(RobolectricTestRunner::class)
class DeviceRulesTest {

    @After
    fun stopKoin() = org.koin.core.context.GlobalContext.stopKoin()

    /**
     * The contact carries an empty pn-tok, so only the name varies between the label cases.
     */
    private fun label(name: String) = DeviceInfo("1.2.3.4:5060;pn-tok=", name).userFriendlyName

    @Test
    fun userFriendlyName() {
        // Mobile app names are kept whole, and known desk and web products map to a short family
        // label. Unlisted models and foreign phones give an empty label.
        assertEquals("Belribex Android/4.2.1", label("Belribex Android/4.2.1"))
        assertEquals("Web", label("Belribex Zero Distance 5.0.1"))
        assertEquals("WelcomeConsole", label("Belribex WP490GR4 1.1.37"))
        assertEquals("WorkForce", label("Belribex WorkforceWPR5 1.1.36"))
        assertEquals("Start", label("Belribex StartWPR5 1.1.36"))
        assertEquals("ForcePro", label("Belribex ForceProWPR5 1.1.36"))
        assertEquals("Vision", label("Belribex Vision 1.2.3 x"))
        // For plain W-AIR names, the word after the version (HS or AIR) picks the label. The slash
        // form takes the text after the slash, with HS2 shown as W-AIR HS2.
        assertEquals("W-AIR HS", label("Belribex W-AIR 1.2.18 HS 02:E6:90:03:66:C0"))
        assertEquals("W-AIR", label("Belribex W-AIR 1.2.18 AIR 7C:39:9B:13:03"))
        assertEquals("WAIR1E", label("Belribex W-AIR/WAIR1E 1.1.16 a b"))
        assertEquals("W-AIR HS2", label("Belribex W-AIR/HS2 1.1.16 a b"))
        assertEquals("", label("Belribex WP430GR5 1.3.104"))
        assertEquals("", label("Other Phone 1.0"))
    }

    @Test
    fun currentDeviceAndGrouping() {
        val prefs = LinphonePreferences.instance()
        // Setting "old" before "tok" leaves a replaced token behind, which isCurrentDevice still
        // accepts, as previous shows below.
        prefs.setPushNotificationToken("old")
        prefs.setPushNotificationToken("tok")
        val current = DeviceInfo("a;pn-tok=tok;pn-provider=rest", "Belribex Android/4.2.1")
        val previous = DeviceInfo("a;pn-tok=old", "Belribex iOS/3.0.1")
        val web = DeviceInfo("b;pn-tok=other", "Belribex Zero Distance 5.0.1")
        // An empty pn-tok matches neither token.
        val noPush = DeviceInfo("c;pn-tok=", "Belribex StartWPR5 1.1.36")
        val unknown = DeviceInfo("d;pn-tok=x", "Other Phone 1.0")
        assertTrue(current.isCurrentDevice())
        assertTrue(previous.isCurrentDevice())
        assertFalse(web.isCurrentDevice())
        assertFalse(noPush.isCurrentDevice())
        assertTrue(web.isWebClient())

        val all = listOf(current, previous, web, noPush, unknown)
        // With false, this phone's own registrations drop out; with true they stay, in input
        // order. The device with an empty label is in neither group, and a null list gives two
        // empty groups.
        assertEquals(DeviceInfoGroups(listOf(noPush), listOf(web)), groupDevicesByWebAndNotWeb(all, false))
        assertEquals(DeviceInfoGroups(listOf(current, previous, noPush), listOf(web)), groupDevicesByWebAndNotWeb(all, true))
        assertEquals(DeviceInfoGroups(listOf(), listOf()), groupDevicesByWebAndNotWeb(null, true))
    }
}
