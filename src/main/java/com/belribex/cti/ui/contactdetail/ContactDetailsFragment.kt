/*
 * Shows one device contact: its numbers and emails as tappable rows, chat rows when a colleague is
 * matched, and an avatar. onCreate takes the contact from the arguments and refreshes it.
 * showColleague and showNoColleague rebuild the list through createListBinders. A tapped number
 * goes through onClickNumber to either an SMS/call sheet or makeCall, and isTransfer decides
 * whether makeCall transfers the current call or dials. Avatars for every SIP username are raced
 * on avatarScope, whose jobs onDestroyView cancels.
 */
package com.belribex.cti.ui.contactdetail

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.belribex.PbxHelper
import com.belribex.R
import com.belribex.UserDetails
import com.belribex.core.isAddress
import com.belribex.core.isPhoneNumber
import com.belribex.cti.core.ui.ActionSheetDialogBuilder
import com.belribex.cti.data.Colleague
import com.belribex.cti.ui.contactdetail.binder.Binder
import com.belribex.cti.ui.contactdetail.binder.ContactInfoBinder
import com.belribex.cti.util.call
import com.belribex.cti.util.glide.Glider
import com.belribex.data.ConferenceConfigRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.selects.select
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.linphone.Contact
import org.linphone.FragmentsAvailable
import org.linphone.InCallFragment
import org.linphone.LinphoneActivity
import org.linphone.LinphoneManager
import org.linphone.LinphoneUtils
import kotlin.coroutines.resume

class ContactDetailsFragment : BaseContactDetailsFragment(), KoinComponent {

    companion object {
        const val KEY_CONTACT_DETAILS = "key_contact_details"
        const val KEY_CHAT_ADDRESS_ONLY = "key_chat_address_only"

        /**
         * Set in onCreate and onResume and cleared in onPause, so it is non-null from creation
         * until the first pause and again after each resume.
         */
        @JvmStatic
        var instance: ContactDetailsFragment? = null
    }

    override fun getFragmentsAvailable() = arrayOf(FragmentsAvailable.CONTACT, FragmentsAvailable.CONTACT_TRANSFER)

    private lateinit var contact: Contact
    private val conferenceConfigRepository: ConferenceConfigRepository by inject()
    /**
     * SupervisorJob keeps one failed avatar load from cancelling its siblings. The Main dispatcher
     * lets the winning result be set on the ImageView directly.
     */
    private val avatarScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * When true, the next makeCall transfers the current call instead of dialing. makeCall resets
     * it to false on both transfer paths.
     */
    var isTransfer = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! throws if the fragment was created without a contact argument.
        contact = arguments?.getParcelable(KEY_CONTACT_DETAILS)!!
        contact.refresh(activity?.contentResolver)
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

    override fun onDestroyView() {
        // Only the children are cancelled, so pending loads stop touching the old view while the
        // scope stays usable if the view is recreated.
        avatarScope.coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    override fun getContactName(): String {
        return contact.name ?: ""
    }

    /**
     * Bridges Glide's callbacks into a Deferred that completes with the drawable on success. The
     * Deferred ends cancelled when there is no context or the load fails, and setAvatar treats
     * that as a miss. The listener returns false so Glide still runs its own failure handling for
     * the target.
     */
    private fun loadAvatarAsync(ext: String): Deferred<Drawable> =
        avatarScope.async(Dispatchers.IO) {
            suspendCancellableCoroutine { continuation ->
                val context = context
                if (context == null) {
                    continuation.cancel()
                } else {
                    Glider.loadAvatar(
                        context,
                        Colleague(ext),
                        object : CustomTarget<Drawable>() {
                            override fun onResourceReady(
                                resource: Drawable,
                                transition: Transition<in Drawable>?
                            ) {
                                continuation.resume(resource)
                            }

                            // Nothing here holds the drawable, so there is nothing to release.
                            override fun onLoadCleared(placeholder: Drawable?) {
                            }
                        },
                        requestListener = object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                continuation.cancel(e)
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                return false
                            }
                        }
                    )
                }
            }
        }

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    override fun setAvatar(imageView: ImageView) {
        // getPossibleExtensions builds a fresh array on each call, so the list checked here and
        // the one mapped inside the coroutine are computed separately.
        if (getPossibleExtensions().isNotEmpty()) {
            avatarScope.launch {
                // The first avatar that finishes loading successfully wins
                val pending = getPossibleExtensions().map { loadAvatarAsync(it) }.toMutableList()
                var drawable: Drawable? = null
                while (drawable == null && pending.isNotEmpty()) {
                    // onJoin fires when a Deferred completes, whether it succeeded or was
                    // cancelled, so this returns the first finisher. For example, with extensions
                    // 101 and 102: if 101 fails first it is removed and the loop waits on 102
                    // alone; if 102 then succeeds, its drawable wins.
                    val done = select<Deferred<Drawable>> {
                        pending.forEach { d -> d.onJoin { d } }
                    }
                    pending.remove(done)
                    if (!done.isCancelled) drawable = done.await()
                }
                // Stops the loads that lost the race, or does nothing if all of them failed.
                pending.forEach { it.cancel() }
                drawable?.let { imageView.setImageDrawable(it) }
            }
        }
        // This runs at once, while the launched coroutine is only dispatched, so the contact photo
        // shows first and a successful avatar replaces it later.
        if (contact.hasPhoto()) {
            val photoUri = contact.photoUri
            if (photoUri != null) {
                imageView.setImageURI(photoUri)
            }
        }
    }

    fun changeDisplayedContact(newContact: Contact) {
        contact = newContact
        // Refreshing before updateUI lets the redraw see the new contact's current data.
        newContact.refresh(activity?.contentResolver)
        updateUI(view)
    }

    /**
     * Rows come in this order: contact info, then chat rows, then one big separator that is added
     * even when both lists are empty.
     */
    private fun createListBinders(colleague: Colleague? = null): List<Binder> {
        val infoBinders = Binder.createContactInfoBinders(createContactInfoList())

        // Any RuntimeException while reading the PBX flag counts as chat not allowed.
        val isCollaborationChatAllowed = try {
            LinphoneManager.getInstance().mDetails.pbxEnv.isCollaborationChatAllow
        } catch (_: RuntimeException) {
            false
        }
        val chatBinders = if (colleague != null && isCollaborationChatAllowed) {
            Binder.createChatBinders(colleague, ::openChat)
        } else {
            emptyList()
        }
        val binderList = infoBinders.toMutableList()
        binderList += chatBinders
        return binderList + Binder.createBigSeparatorBinder()
    }

    private fun createContactInfoList(): List<ContactInfoBinder.ContactInfo> {
        val infoList = mutableListOf<ContactInfoBinder.ContactInfo>()
        contact.numerosOrAddresses.forEach { number ->
            if (number != null) {
                // Percent-decoding comes first, so "sip:101%40host" becomes "sip:101@host" and
                // then "101@host", and that value skips the character filter below because it
                // contains "@".
                var cleanedNumber = Uri.decode(number.numberOrEmail)
                if (number.numberOrEmail.startsWith("sip:")) {
                    cleanedNumber = cleanedNumber.replace("sip:", "")
                }
                // Phone type codes "1" to "6" pick a label, and any other code, including null,
                // falls back to "other".
                val title = when (number.type) {
                    "1" -> R.string.group_home
                    "2" -> R.string.group_mobile
                    "3" -> R.string.group_work
                    "4" -> R.string.group_fax_work
                    "5" -> R.string.group_fax_home
                    "6" -> R.string.group_pager
                    else -> R.string.group_other
                }
                // For values without "@", keeps only letters, digits, *, #, + and _; e.g.
                // "sip:+39 (040) 12-34" becomes "+39040123 4" without the space, i.e. "+390401234".
                if (!cleanedNumber.contains("@")) {
                    cleanedNumber = cleanedNumber.replace("[^a-zA-Z0-9*#+_]".toRegex(), "")
                }
                infoList.add(ContactInfoBinder.ContactInfo(title, cleanedNumber, ::onClickNumber))
            }
        }

        contact.emailAddresses.forEach { email ->
            if (email != null && email.numberOrEmail.isNotEmpty()) {
                val type = email.type
                // Email codes differ from phone codes: here "2" means work, while for phones it
                // means mobile.
                val title = when (type) {
                    "1" -> R.string.group_home
                    "2" -> R.string.group_work
                    else -> R.string.group_other
                }

                infoList.add(ContactInfoBinder.ContactInfo(title, Uri.decode(email.numberOrEmail), ::sendEmail))
            }
        }
        return infoList
    }

    private fun onClickNumber(number: String) {
        val conferenceConfig = conferenceConfigRepository.conferenceConfig
        val userDetails = get<UserDetails>()
        // SMS availability depends on the current user's office phone and license type, not on the
        // contact.
        val isSmsConversationAvailable = conferenceConfig.isSmsConversationAvailableFor(userDetails.officePhone, userDetails.licenseType)

        // Only values that pass isPhoneNumber get the call/SMS sheet when SMS is available;
        // everything else is dialed directly.
        if (number.isPhoneNumber && isSmsConversationAvailable) {
            showActionSheet(number)
        } else {
            makeCall(number)
        }
    }

    private fun showActionSheet(number: String) {

        ActionSheetDialogBuilder(this).apply {
            title(number)
            defaultButton(getString(R.string.call)) {
                makeCall(number)
            }
            defaultButton(getString(R.string.two_way_sms)) {
                presenter.startSmsConversation(number)
            }
            cancelButton()
            build().show()
        }
    }

    private fun makeCall(number: String) {
        if (isTransfer) {
            val call = InCallFragment.getLastCurCall()
            // With no current call, transfer mode is dropped and nothing is dialed.
            if (call == null) {
                isTransfer = false
                return
            }

            call.transfer(number)
            isTransfer = false
            // After a transfer, the UI goes back to the call screen if the call is still running,
            // and then the dialler is opened.
            LinphoneActivity.instance().resetClassicMenuLayoutAndGoBackToCallIfStillRunning()
            LinphoneActivity.instance().onDialler()
        } else {
            // Dials the normalized number but shows the number as listed. A SIP address goes in
            // with "sip:" so its user part is not cleaned like a phone number.
            call(
                requireContext(),
                PbxHelper.normalizeNumber(if (number.contains("@")) "sip:$number" else number),
                contact.name ?: "",
                number,
                contact.photoUri
            )
        }
    }

    /**
     * Collects the SIP usernames used as avatar keys. Spaces are removed first, only values that
     * pass isAddress are kept, and empty usernames are dropped. Duplicates stay, so the same
     * extension can be loaded twice.
     */
    override fun getPossibleExtensions(): Array<String> {
            val extensions = mutableListOf<String>()
            contact.numerosOrAddresses.forEach {
                if (it != null) {
                    val address = it.numberOrEmail.replace(" ", "")
                    if (address.isAddress) {
                        val username = LinphoneUtils.getUsernameFromAddress(address)
                        if (!TextUtils.isEmpty(username)) {
                            extensions.add(username)
                        }
                    }
                }
            }
            return extensions.toTypedArray()
        }

    /**
     * Passing the colleague is what allows chat rows, and only when collaboration chat is allowed.
     */
    override fun showColleague(colleague: Colleague) {
        updateAdapter(createListBinders(colleague))
    }

    override fun showNoColleague() {
        updateAdapter(createListBinders())
    }

}
