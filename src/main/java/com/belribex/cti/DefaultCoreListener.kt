/*
 * Gives every Linphone CoreListener callback an empty default body, so a class can implement this
 * interface and override only the events it needs, while the core can still invoke any of them.
 * Each default does nothing and returns, so an event that an implementer does not override is
 * dropped. Most parameters stay nullable, matching the Java callbacks. A few are declared
 * non-null, and overriding classes must repeat those exact types.
 */
package com.belribex.cti

import org.linphone.core.AuthInfo
import org.linphone.core.AuthMethod
import org.linphone.core.Call
import org.linphone.core.CallLog
import org.linphone.core.CallStats
import org.linphone.core.ChatMessage
import org.linphone.core.ChatRoom
import org.linphone.core.ConfiguringState
import org.linphone.core.Content
import org.linphone.core.Core
import org.linphone.core.CoreListener
import org.linphone.core.EcCalibratorStatus
import org.linphone.core.Event
import org.linphone.core.Friend
import org.linphone.core.FriendList
import org.linphone.core.GlobalState
import org.linphone.core.InfoMessage
import org.linphone.core.PresenceModel
import org.linphone.core.ProxyConfig
import org.linphone.core.PublishState
import org.linphone.core.RegistrationState
import org.linphone.core.SubscriptionState
import org.linphone.core.VersionUpdateCheckResult

/**
 * Because it is an interface rather than an abstract class, it can be added to a class that
 * already extends another type.
 */
interface DefaultCoreListener : CoreListener {

    /**
     * The subscription, publish and presence callbacks below take nullable arguments, so an
     * override must check them before use.
     */
    override fun onSubscriptionStateChanged(
        core: Core?,
        linphoneEvent: Event?,
        linphoneSubscriptionState: SubscriptionState?
    ) {}

    override fun onReferReceived(core: Core?, referTo: String?) {}

    override fun onNotifyPresenceReceivedForUriOrTel(
        core: Core?,
        friend: Friend?,
        uriOrTel: String?,
        presenceModel: PresenceModel?
    ) {}

    /**
     * Core, event and eventName are non-null in this signature, so overrides can use them
     * directly, but an override must also declare them non-null to match.
     */
    override fun onNotifyReceived(
        core: Core,
        event: Event,
        eventName: String,
        content: Content?
    ) {}

    override fun onVersionUpdateCheckResultReceived(
        core: Core?,
        result: VersionUpdateCheckResult?,
        version: String?,
        url: String?
    ) {}

    override fun onPublishStateChanged(
        core: Core?,
        linphoneEvent: Event?,
        linphonePublishState: PublishState?
    ) {}

    override fun onLogCollectionUploadProgressIndication(
        core: Core?,
        offset: Int,
        total: Int
    ) {}

    /**
     * The DTMF tone comes as an Int, not a Char, so an override that needs the character must
     * convert it itself.
     */
    override fun onDtmfReceived(core: Core?, call: Call?, dtmf: Int) {}
    override fun onQrcodeFound(core: Core?, result: String?) {}
    override fun onEcCalibrationAudioUninit(core: Core?) {}
    override fun onEcCalibrationAudioInit(core: Core?) {}
    override fun onNewSubscriptionRequested(core: Core?, friend: Friend?, url: String?) {}
    override fun onNotifyPresenceReceived(core: Core?, linphoneFriend: Friend?) {}
    /**
     * This empty block body behaves the same as the one-line {} defaults around it.
     */
    override fun onCallEncryptionChanged(
        core: Core?,
        call: Call?,
        mediaEncryptionEnabled: Boolean,
        authenticationToken: String?
    ) {
    }

    override fun onInfoReceived(core: Core?, call: Call?, message: InfoMessage?) {}
    override fun onFriendListCreated(core: Core?, friendList: FriendList?) {}
    override fun onFriendListRemoved(core: Core?, friendList: FriendList?) {}
    override fun onMessageReceivedUnableDecrypt(
        core: Core?,
        chatRoom: ChatRoom?,
        message: ChatMessage?
    ) {
    }

    override fun onCallStateChanged(
        core: Core?,
        call: Call?,
        state: Call.State?,
        message: String?
    ) {
    }

    override fun onCallStatsUpdated(core: Core?, call: Call?, stats: CallStats?) {}
    override fun onTransferStateChanged(core: Core?, transfered: Call?, callState: Call.State?) {}

    /**
     * Like onNotifyReceived, this callback keeps core, proxyConfig and state non-null, while the
     * message may be null.
     */
    override fun onRegistrationStateChanged(
        core: Core,
        proxyConfig: ProxyConfig,
        state: RegistrationState,
        smessage: String?
    ) {
    }

    override fun onConfiguringStatus(
        core: Core?,
        status: ConfiguringState?,
        message: String?
    ) {
    }

    override fun onLogCollectionUploadStateChanged(
        core: Core?,
        state: Core.LogCollectionUploadState?,
        info: String?
    ) {
    }

    /**
     * Global state, call log and call creation events are ignored unless an implementer overrides
     * them.
     */
    override fun onGlobalStateChanged(core: Core?, state: GlobalState?, message: String?) {}
    override fun onCallLogUpdated(core: Core?, callLog: CallLog?) {}
    override fun onCallCreated(core: Core?, linphoneCall: Call?) {}
    override fun onMessageReceived(
        core: Core?,
        chatRoom: ChatRoom?,
        message: ChatMessage?
    ) {
    }

    override fun onIsComposingReceived(core: Core?, chatRoom: ChatRoom?) {}
    override fun onChatRoomStateChanged(
        core: Core?,
        chatRoom: ChatRoom?,
        state: ChatRoom.State?
    ) {
    }

    /**
     * reachable is a primitive Boolean, so an override needs no null check for it.
     */
    override fun onNetworkReachable(core: Core?, reachable: Boolean) {}
    override fun onAuthenticationRequested(
        core: Core?,
        authInfo: AuthInfo?,
        method: AuthMethod?
    ) {
    }

    override fun onSubscribeReceived(
        core: Core?,
        linphoneEvent: Event?,
        subscribeEvent: String?,
        body: Content?
    ) {
    }

    /**
     * Any CoreListener callback that has no default here and no default in CoreListener must be
     * implemented by every class that uses this interface.
     */
    override fun onBuddyInfoUpdated(core: Core?, linphoneFriend: Friend?) {}
}
