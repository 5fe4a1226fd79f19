/*
 * Holds one colleague's profile fields and turns them into the rows of the colleague details list.
 * toList checks the fields in a fixed order and adds a row only for values that are non-null and
 * not blank, so rows keep the same relative order whatever is set. Some rows carry actions: the
 * extension can be called or copied, the email copied, and the profile and submitted-on links
 * opened in a viewer app. name, location, photoUrl and colleaguePresence never become rows.
 */
package com.belribex.cti.ui.colleaguedetails

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import com.belribex.R
import com.belribex.cti.service.presence.ColleaguePresence
import com.belribex.cti.util.copyToClipboard

data class ColleagueDetailsModel(
    val callLiveData: MutableLiveData<ColleagueDetailsModel>? = null,
    val name: String? = null,
    val extension: String? = null,
    val presence: String? = null,
    val status: String? = null,
    val call: String? = null,
    val locationAddress: String? = null,
    val location: Location? = null,
    val email: String? = null,
    val authProvider: String? = null,
    val profileUrl: String? = null,
    val photoUrl: String? = null,
    val gender: String? = null,
    val language: String? = null,
    val parentHostUrl: String? = null,
    val colleaguePresence: ColleaguePresence? = null,
) {

    data class Location(
        val lat: Double,
        val lng: Double,
    )

    /**
     * A model with every field null or blank yields an empty list. Each call builds new rows whose
     * lambdas hold the given context.
     */
    fun toList(context: Context): List<ColleagueDetailsViewModel.DetailsListItem> {
        val list = mutableListOf<ColleagueDetailsViewModel.DetailsListItem>()

        /**
         * Tapping posts this whole model to callLiveData, which does nothing when callLiveData is
         * null. postValue hands the value to observers on the main thread. A long press copies the
         * number under the extension label.
         */
        extension?.takeIf { it.isNotBlank() }?.let {
            list.add(
                ColleagueDetailsViewModel.DetailsListItem(R.string.extension, it, null,
                    { callLiveData?.postValue(this) },
                    { context.copyToClipboard(context.getString(R.string.extension), it) }
                )
            )
        }

        presence?.takeIf { it.isNotBlank() }?.let {
            list.add(ColleagueDetailsViewModel.DetailsListItem(R.string.presence, it))
        }

        /**
         * Email has no tap action, only a long-press copy.
         */
        email?.takeIf { it.isNotBlank() }?.let {
            list.add(
                ColleagueDetailsViewModel.DetailsListItem(R.string.email, it, null, null, { context.copyToClipboard(
                    context.getString(R.string.email),
                    it
                )
                })
            )
        }

        status?.takeIf { it.isNotBlank() }?.let {
            list.add(ColleagueDetailsViewModel.DetailsListItem(R.string.status_message, it))
        }

        /**
         * The provider is passed as icon rather than text, so the adapter shows it in the icon
         * view and hides the text view.
         */
        authProvider?.takeIf { it.isNotBlank() }?.let {
            list.add(ColleagueDetailsViewModel.DetailsListItem(R.string.signed_in_with, icon = it))
        }

        profileUrl?.takeIf { it.isNotBlank() }?.let {
            list.add(ColleagueDetailsViewModel.DetailsListItem(R.string.profile, it, null, { navigateToUrl(context, it) }))
        }

        gender?.takeIf { it.isNotBlank() }?.let {
            list.add(ColleagueDetailsViewModel.DetailsListItem(R.string.gender, it))
        }

        language?.takeIf { it.isNotBlank() }?.let {
            list.add(ColleagueDetailsViewModel.DetailsListItem(R.string.language, it))
        }

        parentHostUrl?.takeIf { it.isNotBlank() }?.let {
            list.add(ColleagueDetailsViewModel.DetailsListItem(R.string.submitted_on, it, null, { navigateToUrl(context, it) }))
        }

        locationAddress?.takeIf { it.isNotBlank() }?.let {
            list.add(ColleagueDetailsViewModel.DetailsListItem(R.string.location_address, it))
        }

        call?.takeIf { it.isNotBlank() }?.let {
            list.add(ColleagueDetailsViewModel.DetailsListItem(R.string.call, it))
        }

        return list
    }

    /**
     * The URL is parsed without checks, and which app opens it depends on its scheme.
     */
    private fun navigateToUrl(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // No app can view this URL; the click does nothing.
        }
    }
}
