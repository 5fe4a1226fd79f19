/*
 * Adapter that receives Linphone core callbacks and forwards each one, exactly once and
 * unfiltered, to a wrapped CoreListener. In most callbacks it replaces the reporting Core with the
 * WebRtcCore given at construction, so the wrapped listener sees that object as the event source.
 * Only onCallCreated and onRegistrationStateChanged pass the incoming Core through unchanged.
 * Other arguments are always handed on exactly as received.
 */
package com.belribex.cti.webrtc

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
 * core is the identity substituted for the reporting Core, and coreListener receives every
 * forwarded event.
 */
abstract class DefaultWebRtcCoreListener(
    private val core: WebRtcCore,
    private val coreListener: CoreListener
) : CoreListener {
    override fun onCallStateChanged(
        ignoredLc: Core?,
        call: Call,
        state: Call.State,
        message: String?,
    ) {
        // The parameter is named ignoredLc, so bare core here means the WebRtcCore field.
        coreListener.onCallStateChanged(core, call, state, message)
    }

    override fun onAuthenticationRequested(
        lc: Core?,
        authInfo: AuthInfo?,
        method: AuthMethod?,
    ) {
        // The parameter is named lc, so bare core resolves to the field and the WebRtcCore is
        // forwarded.
        coreListener.onAuthenticationRequested(core, authInfo, method)
    }

    override fun onCallLogUpdated(ignoredLc: Core?, newcl: CallLog?) {
        // Forwards the new call log with the WebRtcCore as its source.
        coreListener.onCallLogUpdated(core, newcl)
    }

    override fun onMessageReceivedUnableDecrypt(
        core: Core?,
        room: ChatRoom?,
        message: ChatMessage?,
    ) {
        // The parameter core shadows the field, so this.core is needed to forward the WebRtcCore;
        // this pattern repeats in the callbacks below.
        coreListener.onMessageReceivedUnableDecrypt(this.core, room, message)
    }

    override fun onNotifyReceived(
        core: Core?,
        linphoneEvent: Event?,
        notifiedEvent: String?,
        body: Content?,
    ) {
        // The event, its name and its body are passed on untouched.
        coreListener.onNotifyReceived(this.core, linphoneEvent, notifiedEvent, body)
    }

    override fun onNotifyPresenceReceived(core: Core?, linphoneFriend: Friend?) {
        coreListener.onNotifyPresenceReceived(this.core, linphoneFriend)
    }

    override fun onConfiguringStatus(
        core: Core?,
        status: ConfiguringState?,
        message: String?,
    ) {
        coreListener.onConfiguringStatus(this.core, status, message)
    }

    override fun onDtmfReceived(core: Core?, call: Call?, dtmf: Int) {
        coreListener.onDtmfReceived(this.core, call, dtmf)
    }

    override fun onMessageReceived(
        core: Core?,
        room: ChatRoom?,
        message: ChatMessage?,
    ) {
        coreListener.onMessageReceived(this.core, room, message)
    }

    override fun onTransferStateChanged(
        core: Core?,
        transfered: Call?,
        callState: Call.State?,
    ) {
        // The transferred call and its state are forwarded as received, including nulls.
        coreListener.onTransferStateChanged(this.core, transfered, callState)
    }

    override fun onIsComposingReceived(core: Core?, room: ChatRoom?) {
        coreListener.onIsComposingReceived(this.core, room)
    }

    override fun onCallEncryptionChanged(
        core: Core?,
        call: Call?,
        on: Boolean,
        authenticationToken: String?,
    ) {
        coreListener.onCallEncryptionChanged(this.core, call, on, authenticationToken)
    }

    override fun onNetworkReachable(ignoredLc: Core?, ignoredEnable: Boolean) {
        // Despite its name, the reachability flag is forwarded; only the incoming Core is dropped.
        coreListener.onNetworkReachable(core, ignoredEnable)
    }

    override fun onCallCreated(lc: Core, call: Call) {
        // Unlike most callbacks here, this passes the incoming Core unchanged rather than the
        // WebRtcCore.
        coreListener.onCallCreated(lc, call)
    }

    override fun onFriendListRemoved(core: Core?, list: FriendList?) {
        coreListener.onFriendListRemoved(this.core, list)
    }

    override fun onFriendListCreated(core: Core?, list: FriendList?) {
        coreListener.onFriendListCreated(this.core, list)
    }

    override fun onGlobalStateChanged(
        core: Core?,
        state: GlobalState?,
        message: String?,
    ) {
        // Global state changes reach coreListener with the WebRtcCore as their source.
        coreListener.onGlobalStateChanged(this.core, state, message)
    }

    override fun onRegistrationStateChanged(
        core: Core,
        proxyConfig: ProxyConfig,
        state: RegistrationState,
        message: String?,
    ) {
        // Here the parameter core shadows the field and no this. is used, so the incoming Core,
        // not the WebRtcCore, is forwarded.
        coreListener.onRegistrationStateChanged(core, proxyConfig, state, message)
    }

    override fun onEcCalibrationAudioInit(core: Core?) {
        coreListener.onEcCalibrationAudioInit(this.core)
    }

    override fun onEcCalibrationAudioUninit(core: Core?) {
        coreListener.onEcCalibrationAudioUninit(this.core)
    }

    override fun onReferReceived(lc: Core?, referTo: String?) {
        // The parameter is named lc, so bare core refers to the field and the WebRtcCore is
        // forwarded.
        coreListener.onReferReceived(core, referTo)
    }

    override fun onBuddyInfoUpdated(core: Core?, linphoneFriend: Friend?) {
        coreListener.onBuddyInfoUpdated(this.core, linphoneFriend)
    }

    override fun onSubscriptionStateChanged(
        core: Core?,
        linphoneEvent: Event?,
        state: SubscriptionState?,
    ) {
        coreListener.onSubscriptionStateChanged(this.core, linphoneEvent, state)
    }

    override fun onNotifyPresenceReceivedForUriOrTel(
        core: Core?,
        linphoneFriend: Friend?,
        uriOrTel: String?,
        presenceModel: PresenceModel?,
    ) {
        // All four arguments keep their order; only the Core is swapped for the WebRtcCore.
        coreListener.onNotifyPresenceReceivedForUriOrTel(this.core, linphoneFriend, uriOrTel, presenceModel)
    }

    override fun onInfoReceived(core: Core?, call: Call?, message: InfoMessage?) {
        coreListener.onInfoReceived(this.core, call, message)
    }

    override fun onSubscribeReceived(
        core: Core?,
        linphoneEvent: Event?,
        subscribeEvent: String?,
        content: Content?,
    ) {
        coreListener.onSubscribeReceived(this.core, linphoneEvent, subscribeEvent, content)
    }

    override fun onPublishStateChanged(
        core: Core?,
        linphoneEvent: Event?,
        state: PublishState?,
    ) {
        coreListener.onPublishStateChanged(this.core, linphoneEvent, state)
    }

    override fun onLogCollectionUploadProgressIndication(core: Core?, offset: Int, total: Int) {
        // offset and total are forwarded as received; no progress ratio is computed here.
        coreListener.onLogCollectionUploadProgressIndication(this.core, offset, total)
    }

    override fun onQrcodeFound(core: Core?, result: String?) {
        coreListener.onQrcodeFound(this.core, result)
    }

    override fun onNewSubscriptionRequested(core: Core?, linphoneFriend: Friend?, url: String?) {
        coreListener.onNewSubscriptionRequested(this.core, linphoneFriend, url)
    }

    override fun onCallStatsUpdated(
        core: Core?,
        call: Call?,
        callStats: CallStats?,
    ) {
        coreListener.onCallStatsUpdated(this.core, call, callStats)
    }

    override fun onChatRoomStateChanged(
        core: Core?,
        chatRoom: ChatRoom?,
        state: ChatRoom.State?,
    ) {
        coreListener.onChatRoomStateChanged(this.core, chatRoom, state)
    }

    override fun onEcCalibrationResult(
        core: Core?,
        status: EcCalibratorStatus?,
        delayMs: Int,
    ) {

        // The calibration delay in milliseconds is passed on unchanged.
        coreListener.onEcCalibrationResult(this.core, status, delayMs)
    }

    override fun onLogCollectionUploadStateChanged(
        core: Core?,
        state: Core.LogCollectionUploadState?,
        info: String?,
    ) {
        coreListener.onLogCollectionUploadStateChanged(this.core, state, info)
    }

    override fun onVersionUpdateCheckResultReceived(
        core: Core?,
        result: VersionUpdateCheckResult?,
        version: String?,
        url: String?,
    ) {
        // The result, version and url are forwarded as received, with the WebRtcCore as their
        // source.
        coreListener.onVersionUpdateCheckResultReceived(this.core, result, version, url)
    }
}
