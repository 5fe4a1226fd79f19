/*
 * Checks formatNumber, and the rule that decides whether a SIP address must be dialled over GSM.
 * isUsaOrCanadaNetwork and isExclusiveForGSM take the network country and phone type from the
 * TelephonyManager, set here through its Robolectric shadow.
 */
package com.belribex.cti.util

import android.content.Context
import android.telephony.TelephonyManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Number formatting and the emergency-number-over-GSM rule (PhoneUtilsKt). */
@RunWith(RobolectricTestRunner::class)
class PhoneRulesTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun stopKoin() = org.koin.core.context.GlobalContext.stopKoin()

    /**
     * Changes the shadowed telephony manager that the functions under test read.
     */
    private fun network(iso: String, type: Int) {
        val tm = shadowOf(ctx.getSystemService(TelephonyManager::class.java))
        tm.setNetworkCountryIso(iso)
        tm.setPhoneType(type)
    }

    @Test
    fun formatNumberAddsPlusToLongNumbers() {
        // Twelve digits gain a +, an existing + is not doubled, and eleven digits stay as they
        // are.
        assertEquals("+380441234567", formatNumber("380441234567"))
        assertEquals("+380441234567", formatNumber("+380441234567"))
        assertEquals("38044123456", formatNumber("38044123456"))
    }

    @Test
    fun emergencyNumberGoesToGsmOnUsOrCanadaNetworks() {
        network("it", TelephonyManager.PHONE_TYPE_GSM)
        assertFalse(isUsaOrCanadaNetwork(ctx))
        assertFalse(isExclusiveForGSM(ctx, "sip:911@pbx"))
        // A CDMA phone counts as a US or Canadian network whatever the country ISO, and so does an
        // empty ISO on GSM.
        network("it", TelephonyManager.PHONE_TYPE_CDMA)
        assertTrue(isUsaOrCanadaNetwork(ctx))
        network("", TelephonyManager.PHONE_TYPE_GSM)
        assertTrue(isUsaOrCanadaNetwork(ctx))
        network("ca", TelephonyManager.PHONE_TYPE_GSM)
        assertTrue(isExclusiveForGSM(ctx, "sip:911@pbx"))
        // On the same Canadian network, 912 is not moved to GSM while 911 is.
        assertFalse(isExclusiveForGSM(ctx, "sip:912@pbx"))
    }
}
