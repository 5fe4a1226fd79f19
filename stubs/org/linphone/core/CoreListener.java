/*
 * Stand-in for the SIP engine's CoreListener (org.linphone.core): the callbacks the engine makes.
 */
package org.linphone.core;

/**
 * Callbacks that the core makes to each listener added to it; an implementer must define every
 * method here except onEcCalibrationResult, whose default body does nothing.
 */
public interface CoreListener {
    void onCallStateChanged(Core core, Call call, Call.State state, String message);
    void onAuthenticationRequested(Core core, AuthInfo authInfo, AuthMethod method);
    void onCallLogUpdated(Core core, CallLog newcl);
    void onMessageReceivedUnableDecrypt(Core core, ChatRoom room, ChatMessage message);
    void onNotifyReceived(Core core, Event linphoneEvent, String notifiedEvent, Content body);
    void onNotifyPresenceReceived(Core core, Friend linphoneFriend);
    void onConfiguringStatus(Core core, ConfiguringState status, String message);
    void onDtmfReceived(Core core, Call call, int dtmf);
    void onMessageReceived(Core core, ChatRoom room, ChatMessage message);
    void onTransferStateChanged(Core core, Call transfered, Call.State callState);
    void onIsComposingReceived(Core core, ChatRoom room);
    void onCallEncryptionChanged(Core core, Call call, boolean on, String authenticationToken);
    void onNetworkReachable(Core core, boolean reachable);
    void onCallCreated(Core core, Call call);
    void onFriendListRemoved(Core core, FriendList list);
    void onFriendListCreated(Core core, FriendList list);
    void onGlobalStateChanged(Core core, GlobalState state, String message);
    void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message);
    void onEcCalibrationAudioInit(Core core);
    void onEcCalibrationAudioUninit(Core core);
    void onReferReceived(Core core, String referTo);
    void onBuddyInfoUpdated(Core core, Friend linphoneFriend);
    void onSubscriptionStateChanged(Core core, Event linphoneEvent, SubscriptionState state);
    void onNotifyPresenceReceivedForUriOrTel(Core core, Friend linphoneFriend, String uriOrTel, PresenceModel presenceModel);
    void onInfoReceived(Core core, Call call, InfoMessage message);
    void onSubscribeReceived(Core core, Event linphoneEvent, String subscribeEvent, Content content);
    void onPublishStateChanged(Core core, Event linphoneEvent, PublishState state);
    void onLogCollectionUploadProgressIndication(Core core, int offset, int total);
    void onQrcodeFound(Core core, String result);
    void onNewSubscriptionRequested(Core core, Friend linphoneFriend, String url);
    void onCallStatsUpdated(Core core, Call call, CallStats callStats);
    void onChatRoomStateChanged(Core core, ChatRoom chatRoom, ChatRoom.State state);
    default void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) { }
    void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info);
    void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult result, String version, String url);
}
