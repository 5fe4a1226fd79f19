/*
 * Shows the contact-detail screen for one call-history entry. onCreate reads a
 * HistoryContactDetails and a HistoryDownloadDetails from the arguments. updateUI derives a
 * username from the SIP address and asks the presenter to look it up. The presenter answers
 * through showColleague, showNoColleague or showContactName, which rebuild the binder list or the
 * shown name. The companion's instance is set only between creation or resume and pause, so other
 * code can push a new entry through changeDisplayedHistory.
 */
package com.belribex.cti.ui.contactdetail

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import com.belribex.R
import com.belribex.core.isExtension
import com.belribex.cti.data.Colleague
import com.belribex.cti.data.HistoryContactDetails
import com.belribex.cti.data.HistoryDownloadDetails
import com.belribex.cti.ui.contactdetail.binder.Binder
import com.belribex.cti.ui.contactdetail.binder.Binder.Companion.createBigSeparatorBinder
import com.belribex.cti.ui.contactdetail.binder.Binder.Companion.createBinders
import com.belribex.cti.ui.contactdetail.binder.Binder.Companion.createCallLogBinders
import com.belribex.cti.ui.contactdetail.binder.Binder.Companion.createChatBinders
import com.belribex.cti.ui.contactdetail.binder.Binder.Companion.createColleagueInfoBinders
import com.belribex.cti.ui.contactdetail.binder.Binder.Companion.createDownloadBinders
import com.belribex.cti.util.call
import com.belribex.cti.util.glide.loadAvatar
import org.linphone.FragmentsAvailable
import org.linphone.HistorySimpleFragment
import org.linphone.LinphoneManager
import org.linphone.LinphoneUtils

class HistoryContactDetailsFragment : BaseContactDetailsFragment() {

    /**
     * Both lateinit fields are first set in onCreate, so getPossibleExtensions, updateUI and
     * createListBinders throw if run earlier.
     */
    private lateinit var details: HistoryContactDetails
    private lateinit var downloadDetails: HistoryDownloadDetails
    private var contactName: String? = null
    private val fragmentsAvailable = arrayOf(FragmentsAvailable.HISTORY_DETAIL)

    override fun getFragmentsAvailable(): Array<FragmentsAvailable> {
        return fragmentsAvailable
    }

    override fun getPossibleExtensions(): Array<String> {
        // Holds exactly one element, and createListBinders reads only index 0.
        return arrayOf(LinphoneUtils.getUsernameFromAddress(details.sipUri))
    }

    override fun getContactName(): String? {
        return contactName
    }

    protected fun setContactName(contactName: String?) {
        this.contactName = contactName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments.let {
            // The !! throws when the arguments or the parcel under this key are missing, so the
            // fragment must be created with both keys.
            details = it?.getParcelable<HistoryContactDetails>(KEY_HISTORY_CONTACT_DETAILS)!!
            // The username part becomes the display name only when the name is empty, the resource
            // flag is on and sipUri is a SIP address. The change is made on the parceled object
            // itself.
            if (TextUtils.isEmpty(details.displayName) && resources.getBoolean(R.bool.only_display_username_if_unknown)) {
                if (LinphoneUtils.isSipAddress(details.sipUri)) {
                    details.apply {
                        displayName = LinphoneUtils.getUsernameFromAddress(sipUri)
                    }
                }
            }
            downloadDetails = it?.getParcelable<HistoryDownloadDetails>(KEY_HISTORY_DOWNLOAD_DETAILS)!!
        }

        // Set here and again in onResume, and cleared in onPause, so it is null while the fragment
        // is paused.
        instance = this
    }

    override fun onResume() {
        super.onResume()
        instance = this
    }

    override fun onPause() {
        instance = null
        super.onPause()
    }

    override fun updateUI(view: View?) {
        super.updateUI(view)
        var address = details.sipUri
        // Example: "sip:1234@host" loses every "sip:" and then everything from the first "@",
        // leaving "1234" for decodeString.
        if (address.startsWith("sip:")) {
            address = address.replace("sip:", "")
        }
        if (address.contains("@")) address = address.substring(0, address.indexOf("@"))
        var username = LinphoneUtils.decodeString(address) // Get the username for the address
        // A non-empty display name replaces the decoded username, so the presenter looks up the
        // name instead of the number.
        if (!TextUtils.isEmpty(details.displayName)) {
            username = details.displayName
        }
        presenter.loadContactName(activity?.contentResolver, username)
    }

    override fun setAvatar(imageView: ImageView) {
        val username = LinphoneUtils.getUsernameFromAddress(details.sipUri)
        // The avatar is loaded only while the fragment has a context.
        context?.let {
            imageView.loadAvatar(username)
        }
    }

    fun changeDisplayedHistory(details: HistoryContactDetails, downloadDetails: HistoryDownloadDetails) {
        // Applies the same display-name fallback as onCreate before swapping both details.
        // updateUI then starts a fresh presenter lookup for the new entry.
        if (details.displayName.isEmpty() && resources.getBoolean(R.bool.only_display_username_if_unknown)) {
            if (LinphoneUtils.isSipAddress(details.sipUri)) {
                details.displayName = LinphoneUtils.getUsernameFromAddress(details.sipUri)
            }
        }
        this.details = details
        this.downloadDetails = downloadDetails
        updateUI(view)
    }

    /**
     * The list always starts with call-log rows and ends with a big separator.
     */
    private fun createListBinders(colleague: Colleague? = null): List<Binder> =
            mutableListOf<Binder>().apply {
                addAll(createCallLogBinders(details.callLogs))
                if (colleague != null) {
                    addAll(createColleagueInfoBinders(colleague, ::makeCall, ::sendEmail))
                    // Any RuntimeException from reading the collaboration flag counts as chat not
                    // allowed, so the chat rows are simply left out.
                    if (try {
                                LinphoneManager.getInstance().mDetails.pbxEnv.isCollaborationChatAllow
                            } catch (e: RuntimeException) {
                                false
                            }) {
                        addAll(createChatBinders(colleague, ::openChat))
                    }
                } else {
                    // With no colleague, an extension gets rows without a label and any other
                    // non-empty username gets rows labelled with R.string.phone. An empty username
                    // adds no rows.
                    when {
                        getPossibleExtensions()[0].isNotEmpty() &&
                                getPossibleExtensions()[0].isExtension ->
                            addAll(createBinders(getPossibleExtensions()[0], ::makeCall))

                        getPossibleExtensions()[0].isNotEmpty() ->
                            addAll(createBinders(getPossibleExtensions()[0], ::makeCall, R.string.phone))
                    }
                }

                if (downloadDetails.hasDetails()) {
                    addAll(createDownloadBinders(downloadDetails, ::onDownloadClicked))
                }

                add(createBigSeparatorBinder())
            }

    internal fun onDownloadClicked() {
        // A single path wins over recordsPaths. When both are empty, the click does nothing.
        if (downloadDetails.path.isNotEmpty()) {
            HistorySimpleFragment.instance().startDownload(downloadDetails.path)
        } else if (downloadDetails.recordsPaths.isNotEmpty()) {
            HistorySimpleFragment.instance().showRecordsDialod(downloadDetails.recordsPaths)
        }
    }

    internal fun makeCall(number: String) {
        // Passes the entry's display name and picture with the number, so the call screen can show
        // them.
        call(requireContext(), number, details.displayName, pictureUri = details.pictureUri)
    }

    override fun showColleague(colleague: Colleague) {
        updateAdapter(createListBinders(colleague))
    }

    override fun showNoColleague() {
        updateAdapter(createListBinders())
    }

    override fun showContactName(contactName: String?) {
        // The name is stored first because displayContactName reads it back through
        // getContactName.
        setContactName(contactName)
        displayContactName()
    }

    companion object {

        @JvmStatic
        var instance: HistoryContactDetailsFragment? = null

        /**
         * Argument keys that onCreate reads. Both must be present in the arguments.
         */
        const val KEY_HISTORY_CONTACT_DETAILS = "key_history_contact_details"
        const val KEY_HISTORY_DOWNLOAD_DETAILS = "key_history_download_details"
    }
}
