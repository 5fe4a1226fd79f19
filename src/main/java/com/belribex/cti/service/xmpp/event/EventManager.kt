/*
 * Connects an XMPP connection to the app's call and device handling in both directions. Two
 * synchronous stanza listeners pick up incoming call events and device events. They pass each
 * event to the registered listeners, or hold the latest one until a listener is added. Outgoing
 * commands are built as IQ or Message stanzas and all go through sendXMPPStanza. Each listener
 * list also serves as the lock for its held event, so delivery, storing and replay for one kind of
 * event never interleave.
 */
package com.belribex.cti.service.xmpp.event

import android.util.Log

import com.belribex.cti.data.chat.IChat
import com.belribex.cti.service.callevent.CallInfo
import com.belribex.cti.service.deviceevent.DeviceInfo
import com.belribex.cti.service.xmpp.event.call.AnswerCallIQ
import com.belribex.cti.service.xmpp.event.call.CallEventExtension
import com.belribex.cti.service.xmpp.event.call.CallEventProvider
import com.belribex.cti.service.xmpp.event.call.ContinuityCallToAnyIQ
import com.belribex.cti.service.xmpp.event.call.DTMFCallIQ
import com.belribex.cti.service.xmpp.event.call.DeviceIQ
import com.belribex.cti.service.xmpp.event.call.GenerateCallViaAnyIQ
import com.belribex.cti.service.xmpp.event.call.HangupCallIQ
import com.belribex.cti.service.xmpp.event.call.HoldCallIQ
import com.belribex.cti.service.xmpp.event.call.RecordCallIQ
import com.belribex.cti.service.xmpp.event.call.UnholdCallIQ
import com.belribex.cti.service.xmpp.event.device.DeviceEventProvider
import com.belribex.cti.service.xmpp.event.device.DevicesEventExtension
import com.belribex.cti.service.xmpp.kite.CloseSessionQueryExtension
import com.belribex.cti.service.xmpp.kite.KiteIncomingMessageDeliveredIQ
import com.belribex.cti.service.xmpp.kite.TransferIQ
import com.belribex.cti.service.xmpp.kite.TransferQueryExtension

import org.jivesoftware.smack.Manager
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.filter.AndFilter
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.filter.StanzaExtensionFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.packet.id.StanzaIdUtil
import org.jivesoftware.smack.provider.ProviderManager
import java.util.concurrent.CopyOnWriteArrayList

class EventManager(connection: XMPPConnection) : Manager(connection) {
    companion object {
        val TAG = "EventManager"
        const val CONTINUITY_CALL = "continuitycall"

        /**
         * The providers are registered globally in ProviderManager when the companion is first
         * initialized, which happens before any EventManager exists, so incoming "event" elements
         * in these two namespaces are parsed by them for every connection.
         */
        init {
            ProviderManager.addExtensionProvider("event", "urn:belribex:ami", CallEventProvider())
            ProviderManager.addExtensionProvider("event", "urn:belribex:devices", DeviceEventProvider())
        }
    }

    /**
     * For each event a listener gets exactly one callback: the call list when it is non-empty,
     * otherwise the empty-state callback.
     */
    interface XMPPCallEventListener {
        fun onXMPPCallEventReceived(callsInfo : List<CallInfo>)
        fun onXMPPCallEmptyStateEventReceived()
    }

    interface XMPPDeviceEventListener {
        fun onXMPPDeviceEventReceived(devicesInfo : List<DeviceInfo>)
        fun onXMPPDeviceEmptyStateEventReceived()
    }

    // Events that arrive while no listener is registered are kept and replayed to the next listener added.
    private val xmppCallEventListeners: MutableList<XMPPCallEventListener> = CopyOnWriteArrayList()
    /**
     * Holds at most one undelivered call event; a newer undelivered event overwrites it, and it is
     * cleared once replayed to a listener.
     */
    private var lastCallEvent: CallEventExtension? = null

    private val xmppDeviceEventListeners: MutableList<XMPPDeviceEventListener> = CopyOnWriteArrayList()
    /**
     * Same single-slot hold as lastCallEvent, for device events.
     */
    private var lastDeviceEvent: DevicesEventExtension? = null

    init {
        // Call events are accepted only from headline messages carrying the urn:belribex:ami event
        // extension.
        connection.addSyncStanzaListener({ packet ->
                packet.getExtension<CallEventExtension>("event", "urn:belribex:ami")?.let { event ->
                    if (event.getCallsInfo().isNotEmpty() || event.getType() == "state") {
                        // Events with an empty call list and a type other than "state" never reach
                        // this point. Delivering and storing under the list lock means a listener
                        // added concurrently gets the event either here or through the replay in
                        // addXmppCallEventListener.
                        synchronized(xmppCallEventListeners) {
                            if (!fireXMPPCallEventListener(event)) {
                                lastCallEvent = event
                            }
                        }
                    }
                }
        }, AndFilter(MessageTypeFilter.HEADLINE, StanzaExtensionFilter("event", "urn:belribex:ami")))

        // Unlike call events, any stanza type with this extension is accepted and no emptiness
        // filter applies, so an empty device list always reaches listeners as the empty-state
        // callback.
        connection.addSyncStanzaListener({ packet ->
            packet.getExtension<DevicesEventExtension>("event", "urn:belribex:devices")?.let { event ->
                synchronized(xmppDeviceEventListeners) {
                    if (!fireXMPPDeviceEventListener(event)) {
                        lastDeviceEvent = event
                    }
                }
            }
        }, AndFilter(StanzaExtensionFilter("event", "urn:belribex:devices")))
    }

    fun sendHangupCallIQEvent(channel : String) {
        Log.d("EventManager", "sendHangupIQEvent channel: $channel")
        sendXMPPStanza(HangupCallIQ(channel))
    }

    fun sendHoldCallIQEvent(channel : String) {
        Log.d("EventManager", "sendHoldCallIQEvent channel: $channel")
        sendXMPPStanza(HoldCallIQ(channel))
    }

    fun sendUnholdCallIQEvent(channel : String) {
        Log.d("EventManager", "sendUnholdCallIQEvent channel: $channel")
        sendXMPPStanza(UnholdCallIQ(channel))
    }

    fun sendContinuityCallToAnyIQEvent(channel: String, extension: String) {
        Log.d("EventManager", "sendContinuityCallIQEvent channel: $channel extension: $extension")
        sendXMPPStanza(ContinuityCallToAnyIQ(channel, extension))
    }

    fun sendDtmfCallEvent(channel: String, dtmf: Char) {
        Log.d(TAG, "sendDtmfCallEvent channel: $channel extension: $dtmf")
        sendXMPPStanza(DTMFCallIQ(channel, dtmf))
    }

    /**
     * DeviceIQ built from the device id alone; sendGenerateCallViaDeviceIQEvent uses the same
     * class with a number added.
     */
    fun sendContinuityCallIQWithDeviceId(deviceId: String) {
        Log.d(TAG, "sendContinuityCallIQWithDeviceId deviceId: $deviceId")
        sendXMPPStanza(DeviceIQ(deviceId))
    }

    /**
     * Start and stop recording share RecordCallIQ and differ only in the action string passed
     * first.
     */
    fun sendStartRecordingCallIQEvent(channel: String) {
        Log.d(TAG, "sendStartRecordingCallIQEvent channel: $channel")
        sendXMPPStanza(RecordCallIQ("record-start", channel))
    }

    fun sendStopRecordingCallIQEvent(channel: String) {
        Log.d(TAG, "sendStopRecordingCallIQEvent channel: $channel")
        sendXMPPStanza(RecordCallIQ("record-stop", channel))
    }

    fun sendGenerateCallViaAnyIQEvent(number: String) {
        Log.d(TAG, "sendGenerateCallViaAnyIQEvent number: $number")
        sendXMPPStanza(GenerateCallViaAnyIQ(number))
    }


    fun sendGenerateCallViaDeviceIQEvent(deviceId: String, number: String) {
        Log.d(TAG, "sendGenerateCallViaDeviceIQEvent deviceId: $deviceId, number: $number")
        sendXMPPStanza(DeviceIQ(deviceId, number))
    }

    fun sendAnswerCallIQEvent(channel: String, deviceId: String) {
        Log.d(TAG, "sendAnswerCallIQEvent channel: $channel, deviceId: $deviceId")
        sendXMPPStanza(AnswerCallIQ(channel, deviceId))
    }

    fun sendCloseKiteChatMessageEvent(toJid: String, currentExtension: String) {
        val query = CloseSessionQueryExtension()
        val messageForKite = Message(toJid, Message.Type.headline)
        // Prefixing the extension and appending the millisecond clock to a fresh Smack id makes
        // ids from different extensions distinct, e.g. extension 201 gives "201_<new
        // id>_<millis>".
        val messageId = "${currentExtension}_${StanzaIdUtil.newStanzaId()}_${System.currentTimeMillis()}"

        messageForKite.setStanzaId(messageId)
        messageForKite.addExtension(query)
        this.sendXMPPStanza(messageForKite)
    }

    fun sendTransferKiteChatEvent(kiteJid: String, toExtension: String) {
        val transferIq = TransferIQ(kiteJid, toExtension)
        val messageForKite = Message(kiteJid, Message.Type.headline)
        val query = TransferQueryExtension(toExtension)

        messageForKite.addExtension(query)
        // Two stanzas go out in this order, the TransferIQ first and then the headline message,
        // without waiting for any IQ result in between.
        this.sendXMPPStanza(transferIq)
        this.sendXMPPStanza(messageForKite)
    }

    fun sendKiteIncomingMessageDelivered(chat: IChat, msgId: String) {
        val iq = KiteIncomingMessageDeliveredIQ(chat, msgId)
        this.sendXMPPStanza(iq)
    }

    /**
     * When connection() is null nothing is sent, and runCatching discards any exception from
     * sendStanza, so callers get no sign that a command was lost.
     */
    private fun sendXMPPStanza(stanza: Stanza) {
        this.connection()?.let {
            kotlin.runCatching {
                it.sendStanza(stanza)
            }
        }
    }

    /**
     * Adding the same listener twice has no effect. Any held event is then replayed to every
     * registered listener, not just the new one. Because the list is non-empty at that point, the
     * held event is always cleared.
     */
    fun addXmppCallEventListener(listener: XMPPCallEventListener) = synchronized(xmppCallEventListeners) {
        if (!xmppCallEventListeners.contains(listener)) {
            xmppCallEventListeners.add(listener)
        }

        lastCallEvent?.let {
            if (fireXMPPCallEventListener(it)) {
                lastCallEvent = null
            }
        }
    }

    /**
     * Removal does not take the lock. CopyOnWriteArrayList iteration works on a snapshot, so a
     * listener removed during a delivery can still receive that event.
     */
    fun removeXmppCallEventListener(listener: XMPPCallEventListener) {
        xmppCallEventListeners.remove(listener)
    }

    fun addXmppDeviceEventListener(listener: XMPPDeviceEventListener) = synchronized(xmppDeviceEventListeners) {
        if (!xmppDeviceEventListeners.contains(listener)) {
            xmppDeviceEventListeners.add(listener)
        }

        lastDeviceEvent?.let {
            if (fireXMPPDeviceEventListener(it)) {
                lastDeviceEvent = null
            }
        }
    }

    fun removeXmppDeviceEventListener(listener: XMPPDeviceEventListener) {
        xmppDeviceEventListeners.remove(listener)
    }


    /**
     * Returns whether any listener was registered after the loop, which tells the caller whether
     * to hold the event. Example: a "state" event with no calls and two listeners makes two
     * empty-state callbacks and returns true; with no listeners nothing is called and false is
     * returned.
     */
    private fun fireXMPPCallEventListener(callEvent : CallEventExtension): Boolean  {
        xmppCallEventListeners.forEach { listener ->
            if (!callEvent.getCallsInfo().isNullOrEmpty()) {
                listener.onXMPPCallEventReceived(callEvent.getCallsInfo())
            } else  {
                listener.onXMPPCallEmptyStateEventReceived()
            }
        }

        return xmppCallEventListeners.isNotEmpty()
    }

    /**
     * Mirrors fireXMPPCallEventListener for device events: an empty or null device list gives the
     * empty-state callback, and the result is whether any listener was registered.
     */
    private fun fireXMPPDeviceEventListener(deviceEvent : DevicesEventExtension) : Boolean {
        xmppDeviceEventListeners.forEach { listener ->
            if (!deviceEvent.devicesInfo.isNullOrEmpty()) {
                listener.onXMPPDeviceEventReceived(deviceEvent.devicesInfo)
            } else  {
                listener.onXMPPDeviceEmptyStateEventReceived()
            }
        }
        return xmppDeviceEventListeners.isNotEmpty()

    }

}
