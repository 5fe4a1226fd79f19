/*
 * Turns a ColleagueState into the display-ready ColleagueDetailsModel. mapToViewModel copies name,
 * extension and profile fields across and leaves the derived fields to private builders. These
 * build the presence text with an optional until-date, the call text (shown only with call
 * permission) and the location (shown only with geo permission). Text comes from the Context's
 * string resources, and the until-date uses a shared short date-time format.
 */
package com.belribex.cti.ui.colleaguedetails

import android.content.Context
import com.belribex.R
import com.belribex.cti.service.presence.ColleaguePresence
import com.belribex.cti.ui.colleaguedetails.feature.ColleagueState
import com.belribex.cti.util.displayStatus
import java.text.DateFormat
import java.text.SimpleDateFormat

class ColleagueStateMapper(private val context: Context) {

    fun mapToViewModel(state: ColleagueState): ColleagueDetailsModel {
        return ColleagueDetailsModel(
            name = state.colleague?.name,
            extension = state.colleague?.extension,
            presence = buildPresenceText(state.presence),
            status = state.presence?.displayStatus,
            call = buildCallText(state),
            locationAddress = buildLocationAddress(state),
            location = getLocationModel(state),
            email = state.presence?.profileData?.email,
            authProvider = getAuthProviderIcon(state.presence?.profileData?.authProvider),
            profileUrl = state.presence?.profileData?.profileUrl,
            photoUrl = state.presence?.profileData?.photoUrl,
            gender = state.presence?.profileData?.gender,
            language = state.presence?.profileData?.displayLanguage,
            parentHostUrl = state.presence?.profileData?.parentHostUrl,
            colleaguePresence = state.presence
        )
    }

    /**
     * Matches the provider name exactly, so any other value or letter case gives null.
     */
    private fun getAuthProviderIcon(authProvider: String?): String? {
        return when (authProvider) {
            "google" -> context.getString(R.string.google_icon)
            "twitter" -> context.getString(R.string.twitter_icon)
            "facebook" -> context.getString(R.string.facebook_icon)
            "linkedin" -> context.getString(R.string.linkedin_icon)
            else -> null
        }
    }

    /**
     * Away is checked before DND, and available before audio-only, so a presence that is both away
     * and DND reads as away. For example, away plus audio-only but not available gives the
     * offline-away-audio-only text, and an until date appends a space, the until label, ": " and
     * the short date-time.
     */
    private fun buildPresenceText(presence: ColleaguePresence?): String {
        presence ?: return context.getString(R.string.presence_offline)

        val mainStatus = when {
            presence.isAway() ->
                when {
                    presence.isAvailable() -> context.getString(R.string.presence_away)
                    presence.isAudioOnly() -> context.getString(R.string.presence_offline_away_audio_only)
                    else -> context.getString(R.string.presence_offline_away)
                }
            presence.isDND() ->
                when {
                    presence.isAvailable() -> context.getString(R.string.presence_dnd)
                    presence.isAudioOnly() -> context.getString(R.string.presence_offline_dnd_audio_only)
                    else -> context.getString(R.string.presence_offline_dnd)
                }
            presence.isAvailable() -> context.getString(R.string.presence_online)
            presence.isAudioOnly() -> context.getString(R.string.presence_audio_only)
            else -> context.getString(R.string.presence_offline)
        }

        val rescheduleMessage = presence.until?.let { rescheduleDate ->
            context.getString(R.string.until) + ": " + UntilFormat.format(rescheduleDate)
        }

        return if (rescheduleMessage != null) "$mainStatus $rescheduleMessage" else mainStatus
    }

    private fun buildLocationAddress(state: ColleagueState): String? =
        if (state.canViewGeo) {
            state.presence?.location?.address
        } else null

    /**
     * Both coordinates must parse as doubles; if either is missing or not numeric, no location is
     * returned, so lat "52.1" with lng "" gives null.
     */
    private fun getLocationModel(state: ColleagueState): ColleagueDetailsModel.Location? {
        if (!state.canViewGeo) return null

        val lat = state.presence?.location?.lat?.toDoubleOrNull() ?: return null
        val lng = state.presence?.location?.lng?.toDoubleOrNull() ?: return null
        return ColleagueDetailsModel.Location(lat, lng)
    }

    private fun buildCallText(state: ColleagueState): String? {
        if (!state.canSeeCalls) return null

        // connectedInfo is destructured into its first two components, and empty strings count as
        // absent. With from "101" and to "Alice" the text is "Alice (101)"; equal values show
        // once, and two absent values give null.
        val (from, to) = state.presence?.connectedInfo ?: return null
        val f = from?.takeIf { it.isNotEmpty() }
        val t = to?.takeIf { it.isNotEmpty() }
        return when {
            f == null -> t
            t == null -> f
            f != t -> "$t ($f)"
            else -> t
        }
    }
}

/**
 * Short date and short time in the default locale, shared by every mapper instance.
 */
private val UntilFormat: DateFormat =
        SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
