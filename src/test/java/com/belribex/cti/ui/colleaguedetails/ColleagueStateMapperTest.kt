/*
 * Checks ColleagueStateMapper.mapToViewModel, which turns a ColleagueState into the presence text,
 * status, call and location fields of the details model. The state holds a ColleaguePresence plus
 * the canSeeCalls and canViewGeo flags. The presence helper wraps a Smack Presence with an
 * HTML-escaped status and an optional device show value. Texts are compared with strings from the
 * Robolectric application's resources, so they hold in whatever locale that runs.
 */
package com.belribex.cti.ui.colleaguedetails

import android.content.Context
import com.belribex.R
import com.belribex.cti.service.presence.ColleaguePresence
import com.belribex.cti.service.xmpp.presence.ConnectedInfo
import com.belribex.cti.service.xmpp.presence.PresenceLocation
import com.belribex.cti.ui.colleaguedetails.feature.ColleagueState
import org.jivesoftware.smack.packet.Presence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

/** How a colleague's XMPP presence becomes the texts of the colleague details screen. */
@RunWith(RobolectricTestRunner::class)
class ColleagueStateMapperTest {

    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * A new mapper is built on each use, so no state carries between assertions.
     */
    private val mapper get() = ColleagueStateMapper(ctx)

    @After
    fun stopKoin() = org.koin.core.context.GlobalContext.stopKoin()

    private fun presence(type: Presence.Type, mode: Presence.Mode? = null, deviceShow: String? = null) =
        ColleaguePresence(Presence(type).apply { if (mode != null) this.mode = mode; status = "a &amp; b" })
            .apply { this.deviceShow = deviceShow }

    private fun text(p: ColleaguePresence?) = mapper.mapToViewModel(ColleagueState(presence = p)).presence

    @Test
    fun presenceText() {
        // A null presence reads as offline.
        assertEquals(ctx.getString(R.string.presence_offline), text(null))
        assertEquals(ctx.getString(R.string.presence_away), text(presence(Presence.Type.available, Presence.Mode.away)))
        // An unavailable presence with device show registered still has audio. With dnd it gets
        // the combined offline, do-not-disturb, audio-only text; without a mode it gets the plain
        // audio-only text.
        assertEquals(ctx.getString(R.string.presence_offline_dnd_audio_only),
            text(presence(Presence.Type.unavailable, Presence.Mode.dnd, "registered")))
        assertEquals(ctx.getString(R.string.presence_audio_only), text(presence(Presence.Type.unavailable, null, "registered")))
        assertEquals(ctx.getString(R.string.presence_offline), text(presence(Presence.Type.unavailable)))
        // A terminated state built without any Presence maps to offline as well.
        assertEquals(ctx.getString(R.string.presence_offline), text(ColleaguePresence(ColleaguePresence.STATE_TERMINATED)))
        // isMur is true for an available presence in xa mode.
        assertTrue(presence(Presence.Type.available, Presence.Mode.xa).isMur)

        // Setting until appends a space, the until label, a colon and the date in the default
        // locale's SHORT date and time form to the presence text.
        val until = presence(Presence.Type.available).apply { setUntil(Date(0)) }
        val short = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(Date(0))
        assertEquals(ctx.getString(R.string.presence_online) + " " + ctx.getString(R.string.until) + ": " + short, text(until))
        // The status comes out with the &amp; entity decoded to &.
        assertEquals("a & b", mapper.mapToViewModel(ColleagueState(presence = until)).status)
    }

    @Test
    fun untilAcceptsXmppAndDayFirstDates() {
        // The day-first pattern parses in the default time zone, so it is checked against the same
        // parser rather than against a fixed instant.
        val dayFirst = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm")
        val p = ColleaguePresence(ColleaguePresence.STATE_OTHER)
        // ISO text with a Z suffix is read as UTC.
        p.setUntil("2026-12-17T10:00:00Z")
        assertEquals(Date.from(java.time.Instant.parse("2026-12-17T10:00:00Z")), p.until)
        p.setUntil("18/12/2026 09:30")
        assertEquals(dayFirst.parse("18/12/2026 09:30"), p.until)
        p.setUntil("soon")                                           // unreadable: previous value kept
        assertEquals(dayFirst.parse("18/12/2026 09:30"), p.until)
    }

    @Test
    fun callTextNeedsPermission() {
        // Puts the call info on an available presence and maps it, with canSeeCalls as given.
        fun call(info: ConnectedInfo, allowed: Boolean = true) = mapper.mapToViewModel(
            ColleagueState(presence = presence(Presence.Type.available).apply { connectedInfo = info }, canSeeCalls = allowed)
        ).call
        // Without canSeeCalls the call text is null even when call info is present.
        assertNull(call(ConnectedInfo("201", "Reception"), allowed = false))
        // Name and number give "name (number)". An empty or null name, or a name equal to the
        // number, leaves the single remaining part, as the next cases show.
        assertEquals("Reception (201)", call(ConnectedInfo("201", "Reception")))
        assertEquals("201", call(ConnectedInfo("201", "")))
        assertEquals("Reception", call(ConnectedInfo(null, "Reception")))
        assertEquals("201", call(ConnectedInfo("201", "201")))
    }

    @Test
    fun locationNeedsPermissionAndBothCoordinates() {
        fun model(loc: PresenceLocation, allowed: Boolean = true) = mapper.mapToViewModel(
            ColleagueState(presence = presence(Presence.Type.available).apply { location = loc }, canViewGeo = allowed)
        )
        // Coordinates arrive as strings and are parsed to doubles, while the address text passes
        // through unchanged.
        val ok = model(PresenceLocation("45.5", "9.25", "Milan"))
        assertEquals(ColleagueDetailsModel.Location(45.5, 9.25), ok.location)
        assertEquals("Milan", ok.locationAddress)
        // Without canViewGeo, both the location and its address are hidden.
        val denied = model(PresenceLocation("45.5", "9.25", "Milan"), allowed = false)
        assertNull(denied.location)
        assertNull(denied.locationAddress)
        // An unparseable longitude drops the whole location even though the latitude reads.
        assertNull(model(PresenceLocation("45.5", "x", "Milan")).location)
    }
}
