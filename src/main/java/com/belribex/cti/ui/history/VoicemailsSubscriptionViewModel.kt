package com.belribex.cti.ui.history

import android.util.Log
import androidx.lifecycle.ViewModel
import com.belribex.PbxHelper
import com.belribex.cti.DefaultCoreListener
import com.belribex.cti.data.sip.MessageSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import org.linphone.LinphoneManager
import org.linphone.core.Content
import org.linphone.core.Core
import org.linphone.core.Event

/**
 * Top-level private constant, visible only inside this file, not across the package.
 */
private const val TAG = "CallGroupsSubscriptionViewModel"
private const val MESSAGE_SUMMARY_EVENT = "message-summary"
private const val SUBSCRIPTION_EXPIRES = 3600

/**
 * Follows the unread voicemails of the call groups: subscribes to the SIP message-summary events of
 * every voicemail box that is a function key of type "VM", and sums the unread counts that the
 * notifications carry, per box.
 */
class VoicemailsSubscriptionViewModel : ViewModel(), DefaultCoreListener {

    private val unreadCounts = MutableStateFlow<Map<String, Int>>(emptyMap())

    /**
     * Starts at 0 and changes whenever a notification changes the total.
     */
    val callGroupsUnreadCount: Flow<Int> = unreadCounts.map { it.values.sum() }.distinctUntilChanged()

    private val subscriptions = mutableListOf<Event>()

    init {
        LinphoneManager.getLcIfManagerNotDestroyedOrNull()?.let { core ->
            core.addListener(this)
            PbxHelper.getFunctionKey()
                .filter { it.keyType == "VM" && it.value.isNotEmpty() }
                .forEach { key ->
                    core.interpretUrl(key.value)?.let { address ->
                        core.subscribe(address, MESSAGE_SUMMARY_EVENT, SUBSCRIPTION_EXPIRES, null)
                            ?.let { subscriptions.add(it) }
                    }
                }
        }
    }

    override fun onNotifyReceived(core: Core, event: Event, eventName: String, content: Content?) {
        if (eventName != MESSAGE_SUMMARY_EVENT) return
        val summary = MessageSummary.parse(content?.utf8Text ?: return)
        Log.d(TAG, "Message summary of ${summary.messageAccount}: ${summary.unreadCount} unread")
        unreadCounts.update { it + (summary.messageAccount to summary.unreadCount) }
    }

    override fun onCleared() {
        LinphoneManager.getLcIfManagerNotDestroyedOrNull()?.removeListener(this)
        subscriptions.forEach { it.terminate() }
        subscriptions.clear()
    }
}
