/*
 * Shows a contact's details for a set of candidate extensions tried in order. Colleague and
 * presence lookups take the first extension that yields a result, and presence falls back to
 * Linphone's last reported value. A phone-book name lookup and an SMS conversation start run
 * independently of those. Set possibleExtensions before calling loadColleague or loadPresence;
 * loadPresence also registers the presenter as a listener, so later presence changes for those
 * extensions reach the view, and detachView unregisters it.
 */
package com.belribex.cti.ui.contactdetail

import android.content.ContentResolver
import android.graphics.Bitmap
import android.util.Log

import androidx.annotation.MainThread

import com.belribex.cti.data.Colleague
import com.belribex.cti.data.ColleaguesDataSource
import com.belribex.cti.data.ColleaguesListener
import com.belribex.cti.service.presence.ColleaguePresence
import com.belribex.cti.service.xmpp.sms.SmsConversationManager
import com.belribex.cti.ui.base.BasePresenter
import com.belribex.cti.util.asyncIO

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.linphone.LinphoneManager
import org.linphone.LinphoneUtils

class ContactDetailsPresenter(private val dataSource: ColleaguesDataSource) : BasePresenter<ContactDetailsView>(),
    ColleaguesListener, KoinComponent {

    private val tag = "ContactDetailsPresenter"

    /**
     * Order matters: with ["101", "102"], if 101 has no colleague, 102 is used.
     */
    var possibleExtensions = arrayOf<String>()

    override fun detachView() {
        dataSource.removeListener(this)
        super.detachView()
    }

    fun loadPresence() {
        // Removing before adding keeps repeated loadPresence calls from stacking registrations.
        dataSource.removeListener(this)
        dataSource.addListener(this)

        checkViewAttached()

        asyncIO({ loadPresenceForExtensions(possibleExtensions) }, { onPresenceLoaded(it) })
    }

    fun loadColleague() {
        // Runs synchronously on the caller's thread, and onColleagueLoaded is main-thread only, so
        // call this from the main thread.
        onColleagueLoaded(tryLoadColleague(possibleExtensions))
    }

    fun loadContactName(contentResolver: ContentResolver?, address: String?) {
        // A null resolver or address skips the lookup and leaves the shown name unchanged.
        if (contentResolver == null || address == null) return
        asyncIO({ tryLoadContactName(contentResolver, address) }, { onContactNameLoaded(it) })
    }

    private fun tryLoadContactName(contentResolver: ContentResolver, address: String): String {
        return LinphoneUtils.getUsernameContactBookFromAddress(contentResolver, address)
    }

    /**
     * The lazy sequence stops at the first extension that maps to a colleague; an empty array or
     * no match gives null.
     */
    private fun tryLoadColleague(extensions: Array<String>) = extensions
        .asSequence()
        .mapNotNull { dataSource.getColleague(it) }
        .firstOrNull()

    /**
     * An extension whose colleague has no presence from either source is skipped and the next one
     * is tried.
     */
    private fun loadPresenceForExtensions(extensions: Array<String>) = extensions
        .asSequence()
        .mapNotNull { tryLoadPresence(it) }
        .firstOrNull()

    /**
     * Returns null when there is no colleague, neither source has a presence, or the lookup
     * throws.
     */
    private fun tryLoadPresence(extension: String) : ColleaguePresence? {
        try{
            dataSource.getColleague(extension)?.let {
                // Fall back to the last presence reported by Linphone for this user
                return dataSource.getColleaguePresence(it)
                        ?: LinphoneManager.lastPresence[LinphoneUtils.getUsernameFromAddress(it.extension)]
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    @MainThread
    internal fun onContactNameLoaded(name: String?) {
        view?.showContactName(name)
    }

    @MainThread
    internal fun onPresenceLoaded(presence: ColleaguePresence?) {
        // A null presence leaves whatever presence is already displayed.
        presence?.let {
            view?.showPresence(it)
        }
    }

    @MainThread
    private fun onColleagueLoaded(colleague: Colleague?) {
        // With no view attached the result is dropped.
        view?.let { view ->
            if (colleague != null) {
                view.showColleague(colleague)
            } else {
                view.showNoColleague()
            }
        }
    }

    override fun onColleagueChanged(colleagues: List<Colleague>?) {

    }

    override fun onAvatarChanged(colleague: Colleague?, avatar: Bitmap?) {

    }

    override fun onRosterUpdated() {

    }

    override fun onSubscriptionsChanged(colleagues: List<Colleague>?) {

    }

    override fun onPresenceChanged(colleague: Colleague?, presence: ColleaguePresence?) {
        if (colleague == null || presence == null) return
        // Presence updates for colleagues outside possibleExtensions are ignored.
        if (possibleExtensions.any { colleague.extension == it }) {
            onPresenceLoaded(presence)
        }
    }

    fun startSmsConversation(number: String) {
        // Resolves from the presenter's own Koin scope when it has one, otherwise from the global
        // container.
        val manager: SmsConversationManager = if (this is KoinScopeComponent) scope.get()
        else getKoin().get()
        launch {
            runCatching {
                // After 10 seconds the timeout exception is caught by runCatching and shown
                // through showError.
                withTimeout(timeout = 10.seconds) {
                    // The number doubles as the conversation's display name; a null chat result
                    // opens nothing.
                    manager.startConversation(
                        toNumber = number,
                        name = number,
                    )
                }
            }.onSuccess { chat ->
                chat?.let { view?.startChat(it) }
            }.onFailure { e ->
                Log.e(tag, "Start SMS conversation failed", e)
                view?.showError(e)
            }
        }
    }
}
