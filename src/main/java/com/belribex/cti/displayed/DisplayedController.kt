/*
 * Tracks, for one group-chat room, the message each participant (keyed by extension) last
 * displayed, and passes those read markers to a lifecycle-bound delegate. It also sends this
 * user's own displayed markers. Incoming markers arrive through displayed() or
 * updateMessageSenderDisplayedMarker() and funnel into giveDisplayedToDelegate(), which drops
 * events for other rooms, events with no delegate attached and stale events before updating an
 * in-memory map. Attaching a delegate loads the saved map, last-seen time and enabled flag from
 * preferences and replays them. The delegate's ON_STOP saves that state and detaches it.
 */
package com.belribex.cti.displayed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.belribex.UserDetails
import com.belribex.cti.App
import com.belribex.cti.data.Message
import com.belribex.cti.data.MessagesDataSource
import com.belribex.cti.data.chat.IChat
import com.belribex.cti.service.xmpp.ConnectionObserverThread
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jivesoftware.smackx.address.packet.MultipleAddresses
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements
import org.jxmpp.util.XmppStringUtils
import org.linphone.LinphonePreferences

class DisplayedController(val roomJid: String) {

    @Volatile
    private var messageInSendState: Message? = null

    companion object {
        /**
         * One controller per room JID: getInstance creates and caches one on the first request,
         * while findInstance only looks one up and returns null if none exists.
         */
        private val INSTANCES = WeakHashMap<String, DisplayedController>()

        fun getInstance(roomJid: String): DisplayedController {
            var displayedController = INSTANCES[roomJid]
            if (displayedController == null) {
                displayedController = DisplayedController(roomJid)
                INSTANCES[roomJid] = displayedController
            }
            return displayedController
        }

        fun findInstance(roomJid: String): DisplayedController? {
            return INSTANCES[roomJid]
        }

        /**
         * Drops the resource part, so "room@conference/nick" becomes "room@conference".
         */
        fun jidToBareAddress(jid: String): String {
            return XmppStringUtils.parseBareJid(jid)
        }
    }

    /**
     * Dates inside the saved state map are written and parsed with this pattern, so state saved
     * under a different pattern would not read back.
     */
    private val gson = GsonBuilder()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        .create()

    /**
     * A TypeToken keeps the generic map type, so Gson rebuilds DisplayedPair values instead of
     * plain maps.
     */
    private val itemsMapType = object : TypeToken<Map<String, DisplayedPair>>() {}.type
    /**
     * Colleague extension mapped to the id and time of the last message that colleague displayed.
     * loadState may replace the whole map.
     */
    private var state: MutableMap<String, DisplayedPair> = HashMap()
    private val compositeDisposable = CompositeDisposable()

    /** Save value when LifecycleEvent.STOP */
    var lastSeen = 0L
        private set
    /**
     * Becomes true when the first colleague marker reaches the delegate and false once incoming
     * messages outrun displayed markers by more than one. It is persisted per room.
     */
    var displayedEventEnabledByGroupChat = false

    private var readWritePrefsDelegate: ReadWritePreferencesDelegate? = null
    private  var displayedDelegate: DisplayedDelegate? = null

    /** Ids of messages whose displayed marker has already been handled */
    private val workedOutDisplayedSet = CopyOnWriteArraySet<String>()

    /**
     * While false, markers from this user's own extension are stored in state but not forwarded to
     * the delegate.
     */
    private var sendMyEventsToDisplayedDelegate = false

    private var extension: String? = null

    /**
     * Time the delegate was attached; only messages stamped at or after it count as incoming.
     */
    private var displayedDelegateTime = 0L

    /**
     * Both counters are reset to zero on the delegate's ON_STOP.
     */
    private var incomingCount = 0
    private var displayedCount = 0

    fun resetLastSeenTo(time: Long) {
        lastSeen = time
    }

    /**
     * Only groupchat packets that carry both the address and displayed extensions are handled.
     * Each "ofrom" address is reduced to its extension, so "1001@host/res" becomes "1001".
     */
    fun displayed(packet: org.jivesoftware.smack.packet.Message, whenDate: Date) {
        if (packet.type != org.jivesoftware.smack.packet.Message.Type.groupchat) return
        val room = jidToBareAddress(packet.from)
        val addrEx = packet.getExtension("addresses", "http://jabber.org/protocol/address") as MultipleAddresses?
        val displayedEx = packet.getExtension("displayed", "urn:xmpp:chat-markers:0") as
                ChatMarkersElements.DisplayedExtension?
        if (addrEx != null && displayedEx != null) {
            val msgId = displayedEx.id
            val addressesList = addrEx.getAddressesOfType(MultipleAddresses.Type.ofrom)
            addressesList.forEach { address ->
                giveDisplayedToDelegate(room, getExtensionFromJid(address.jid), msgId, whenDate)
            }
        }
    }

    /**
     * Messages without a timestamp are ignored. Example: with incomingCount 3 and displayedCount 1
     * the gap is 2, so the flag turns off.
     */
    fun incomingMessage(message: Message) {
        val messageTime = message.`when` ?: return
        if (messageTime.time >= displayedDelegateTime) incomingCount++
        if (incomingCount - displayedCount > 1) displayedEventEnabledByGroupChat = false
    }

    /**
     * The extension and attach time are set before preferences load, because loadState replays
     * state and must already filter out this user's own extension.
     */
    fun setDisplayedDelegate(displayedDelegate: DisplayedDelegate) {
        this.extension = displayedDelegate.getCurrentExtension()
        this.displayedDelegate = displayedDelegate
        displayedDelegateTime = System.currentTimeMillis()
        setReadWritePrefsDelegate(LinphonePreferences.instance() as ReadWritePreferencesDelegate)
        bindToLifecycle(displayedDelegate)
    }

    /**
     * A marker is sent only for an incoming message that is not already handled, not currently
     * being sent, and newer than lastSeen.
     */
    fun messageSeenByCurrentUser(chat: IChat, message: Message) {
        /** don't send our message displayed event */
        if (message.dir == Message.Direction.OUTGOING) return

        if (workedOutDisplayedSet.contains(message.id)) return

        if (messageInSendState == message) return
        //work out all messages from group chat --> last message
        if (message.`when`.time > lastSeen && message.dir != Message.Direction.OUTGOING) {
            // lastSeen moves forward before sending, so older messages seen later do not trigger
            // markers.
            lastSeen = message.`when`.time

            messageWasDisplayed(chat, message)
        }
    }

    private var job: Job? = null

    private fun messageWasDisplayed(chat: IChat, message: Message) {
        // A new call during the 500 ms delay cancels the pending one, so only the newest message
        // in a burst is marked.
        job?.cancel()
        job = CoroutineScope(Dispatchers.IO).launch {

            // This flag is set for the duration of the send and cleared in both the success and
            // the error callback.
            ConnectionObserverThread.postponeLeaveGroupChat = true
            delay(500)
            val messagesDataSource = MessagesDataSource.getInstance()
            messagesDataSource.prepareForDisplayedSend(true)
            messageInSendState = message
            messagesDataSource.sendDeliveredMarkersSupportRx(chat, message)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    lastSeen = message.`when`.time
                    // Recording the id makes later calls for the same message return early.
                    workedOutDisplayedSet.add(message.id)
                    messageInSendState = null
                    ConnectionObserverThread.postponeLeaveGroupChat = false
                }, {
                    // Sending failed: hand the displayed marker over to the background worker
                    CoroutineScope(Dispatchers.Default).launch {
                        val app = App.getInstance()
                        val extension = app.currentExtension
                        val xmppPassword = app.currentXmppPassword
                        // Prefers the user's JID and falls back to the extension.
                        val jid =
                            if (UserDetails.getJid() != null) UserDetails.getJid() else app.currentExtension

                        // If any credential is missing, no retry is queued and the marker is
                        // dropped.
                        if (jid != null && extension != null && xmppPassword != null) {
                            val payload = XmppConfig(jid, extension, xmppPassword)
                            DisplayedSendWorker.enqueueDisplayed(
                                App.getInstance(),
                                roomJid,
                                message.id,
                                message.`when`.time,
                                payload
                            )
                        }
                    }

                    messageInSendState = null
                    ConnectionObserverThread.postponeLeaveGroupChat = false
                })
        }
    }

    /**
     * When the marker comes from this user's own extension, its message id is recorded so
     * messageSeenByCurrentUser will not send it again.
     */
    private fun giveDisplayedToDelegate(roomJid: String, colleagueExt: String?, msgId: String, whenDate: Date) {
        if (displayedDelegate == null) return
        val currentRoomJid = this.roomJid
        if (currentRoomJid != roomJid) return
        extension?.let {
            if (it == colleagueExt) workedOutDisplayedSet.add(msgId)
        }

        // A null extension is not caught here (checkIsOld returns false for it), so it reaches the
        // non-null assertion on the next line and throws.
        if (checkIsOld(colleagueExt, whenDate)) return

        val colleague = DisplayedColleague(colleagueExt!!, whenDate)
        // Own events are only saved in state unless explicitly sent to the delegate
        if (displayedDelegate != null && (this.extension != colleagueExt || sendMyEventsToDisplayedDelegate)) {
            displayedCount++
            displayedDelegate?.onMsgDisplayedToColleague(roomJid, colleague, msgId)

            // Set Displayed enabled now for group chat
            if (!displayedEventEnabledByGroupChat) {
                displayedEventEnabledByGroupChat = true
                addToState(colleague, msgId)
                sendStateToDisplayedDelegate()
                return
            }
        }

        addToState(colleague, msgId)
    }

    /**
     * Example: with a stored time of 10:00, an event at 09:59 or 10:00 is old and one at 10:01 is
     * new.
     */
    private fun checkIsOld(colleague: String?, whenDate: Date?): Boolean {
        val item = state[colleague]
        return item != null && whenDate != null && item.date >= whenDate
    }

    private fun addToState(colleague: DisplayedColleague, msgId: String) {
        state[colleague.extension] = DisplayedPair(msgId, colleague.date)
    }

    private fun bindToLifecycle(displayedDelegate: DisplayedDelegate) {
        // The observer removes itself, so each attachment handles one ON_STOP. State is saved
        // before the counters reset.
        displayedDelegate.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun removeDelegate() {
                this@DisplayedController.displayedDelegate = null
                saveState()
                clearState()
                displayedDelegate.lifecycle.removeObserver(this)
            }
        })
    }

    private fun setReadWritePrefsDelegate(readWritePrefsDelegate: ReadWritePreferencesDelegate) {
        this.readWritePrefsDelegate = readWritePrefsDelegate
        loadState()
    }

    private fun sendStateToDisplayedDelegate() {
        state.keys.forEach { ext ->
            val value = state[ext] ?: return@forEach
            if (ext == extension && !sendMyEventsToDisplayedDelegate) return@forEach

            val item = DisplayedColleague(ext, value.date)
            displayedDelegate?.onMsgDisplayedToColleague(roomJid, item, value.msgId)
        }
    }

    private fun saveState() {
        if (readWritePrefsDelegate == null) return
        val json = gson.toJson(state)
        readWritePrefsDelegate?.saveDisplayedState(roomJid, json)
        // An unset lastSeen of 0 is saved as the current time, so after reload only messages newer
        // than now trigger markers.
        readWritePrefsDelegate?.saveLastSeenState(
            roomJid, if (lastSeen == 0L) System.currentTimeMillis() else lastSeen
        )
        readWritePrefsDelegate?.saveDisplayedEnabledState(roomJid, displayedEventEnabledByGroupChat)
    }

    /**
     * Preferences are read only into parts still unset: the map only when empty and lastSeen only
     * when 0. The enabled flag is always reread and defaults to true.
     */
    private fun loadState() {
        state =
            if (state.isEmpty()) {
                gson.fromJson<Map<String, DisplayedPair>>(
                    readWritePrefsDelegate?.readDisplayedState(roomJid), itemsMapType
                ) as MutableMap<String, DisplayedPair>? ?: mutableMapOf()
            } else {
                state
            }
        lastSeen = if (lastSeen == 0L) readWritePrefsDelegate?.readLastSeenState(roomJid) ?: 0L
        else lastSeen
        displayedEventEnabledByGroupChat =
            readWritePrefsDelegate?.readDisplayedEnabledState(roomJid) ?: true

        sendStateToDisplayedDelegate()
    }

    /**
     * Writes only the preference value and leaves the field unchanged. If preferences are not yet
     * bound, binding them first also loads and replays state.
     */
    fun updateLastSeen(newValue: Long) {
        if (readWritePrefsDelegate == null) {
            setReadWritePrefsDelegate(LinphonePreferences.instance() as ReadWritePreferencesDelegate)
        }
        readWritePrefsDelegate?.saveLastSeenState(roomJid, newValue)
    }

    /**
     * The state map is not cleared here, so it survives detachment and loadState keeps it.
     */
    private fun clearState() {
        incomingCount = 0
        displayedCount = 0
        messageInSendState = null
        compositeDisposable.clear()
    }

    private fun getExtensionFromJid(jid: String): String {
        return if(jid.contains("@")) {
            jid.substring(0, jid.indexOf("@"))
        } else {
            jid
        }
    }

    /**
     * The extension comes from the local part of the colleague JID when one is present, otherwise
     * from the message's exctension field.
     */
    fun updateMessageSenderDisplayedMarker(incomingMessage: Message, chatJid: String) {
        var colleagueExt: String = incomingMessage.fromColleagueJid ?: ""
        if (colleagueExt.isNotEmpty()) {
            // jid
            colleagueExt = getExtensionFromJid(colleagueExt)
        } else {
            // extension
            colleagueExt = incomingMessage.exctension
        }
        val msgId = incomingMessage.id
        val whenDate = incomingMessage.`when`
        giveDisplayedToDelegate(chatJid, colleagueExt, msgId, whenDate)
    }
}
