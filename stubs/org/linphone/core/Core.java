/*
 * Stand-in for the SIP engine's Core (org.linphone.core); no media, no network.
 * It declares the members the app's implementations override; members that the stand-in's own
 * implementation does not give a behaviour have a default body.
 */
package org.linphone.core;

/**
 * Declares the engine operations the app calls; calls, registration, authentication, call logs and
 * devices are left abstract for an implementing class, while each default member ignores its
 * arguments and returns null, false or 0, where the library would act or report real state.
 */
public interface Core {
    /** Upload states of the log collection. */
    enum LogCollectionUploadState { InProgress, Delivered, NotDelivered }

    void start();
    void addListener(CoreListener listener);
    void removeListener(CoreListener listener);
    Call getCurrentCall();
    Call[] getCalls();
    CallParams createCallParams(Call call);
    Call inviteAddressWithParams(Address address, CallParams params);
    void acceptCallWithParams(Call call, CallParams params);
    void updateCall(Call call, CallParams params);
    void acceptCallUpdate(Call call, CallParams params);
    void setNativePreviewWindowId(Object videoWindow);
    void setNativeVideoWindowId(Object videoWindow);
    void enableMic(boolean enable);
    boolean micEnabled();
    void pauseAllCalls();
    void enableEchoCancellation(boolean enable);
    void acceptCall(Call call);
    /**
     * Does nothing in this stub, whereas the library answers the call's early media so that media
     * can flow before the call is accepted.
     */
    default void acceptEarlyMedia(Call call) { }
    default void acceptEarlyMediaWithParams(Call call, CallParams params) { }
    default boolean adaptiveRateControlEnabled() { return false; }
    default void addAllToConference() { }
    void addAuthInfo(AuthInfo info);
    default void addFriend(Friend lf) { }
    default void addFriendList(FriendList list) { }
    void addProxyConfig(ProxyConfig config);
    default void addSupportedTag(String tag) { }
    default void addToConference(Call call) { }
    default boolean audioAdaptiveJittcompEnabled() { return false; }
    default boolean audioMulticastEnabled() { return false; }
    default boolean audioStreamIsAlive(int streamType, int groupId) { return false; }
    default int audioStreamStartBroadcastListen(int streamType, boolean listen) { return 0; }
    default void audioStreamStop(int streamType) { }
    /**
     * Stays false even after enableChat, which is ignored here; in the library this reflects
     * enableChat and disableChat.
     */
    default boolean chatEnabled() { return false; }
    default void checkForUpdate(String version) { }
    void clearAllAuthInfo();
    void clearCallLogs();
    void clearProxyConfig();
    default String compressLogCollection() { return null; }
    default boolean conferenceServerEnabled() { return false; }
    default AccountCreator createAccountCreator(String xmlrpcUrl) { return null; }
    Address createAddress(String address);
    default int createAudioStream(int streamType, int groupId, String streamName) { return 0; }
    AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain);
    default CallLog createCallLog(Address from, Address to, Call.Dir dir, int duration, long start_time, long connected_time, Call.Status status, boolean video_enabled, float quality) { return null; }
    default ChatRoom createClientGroupChatRoom(String subject, boolean fallback) { return null; }
    default ConferenceParams createConferenceParams() { return null; }
    default Conference createConferenceWithParams(ConferenceParams params) { return null; }
    /**
     * Gives null in this stub, unlike the library, which builds a Config from the file at the
     * given path.
     */
    default Config createConfig(String path) { return null; }
    /**
     * Gives null here, where the library returns a new empty Content, so setting fields on the
     * result throws NullPointerException.
     */
    default Content createContent() { return null; }
    /**
     * Gives null here, while the library returns a new Friend object.
     */
    default Friend createFriend() { return null; }
    default FriendList createFriendList() { return null; }
    default Friend createFriendWithAddress(String address) { return null; }
    default InfoMessage createInfoMessage() { return null; }
    default Player createLocalPlayer(String soundCardName, String videoDisplayName, Object windowId) { return null; }
    default MagicSearch createMagicSearch() { return null; }
    default NatPolicy createNatPolicy() { return null; }
    default NatPolicy createNatPolicyFromConfig(String ref) { return null; }
    default Event createNotify(Address to, String eventname) { return null; }
    default Event createOneShotPublish(Address resource, String event) { return null; }
    default PresenceActivity createPresenceActivity(PresenceActivity.Type acttype, String description) { return null; }
    /**
     * Gives null here, while the library returns a new presence model.
     */
    default PresenceModel createPresenceModel() { return null; }
    default PresenceModel createPresenceModelWithActivity(PresenceActivity.Type acttype, String description) { return null; }
    default PresenceModel createPresenceModelWithActivityAndNote(PresenceActivity.Type acttype, String description, String note, String lang) { return null; }
    default PresenceNote createPresenceNote(String content, String lang) { return null; }
    default PresencePerson createPresencePerson(String id) { return null; }
    default PresenceService createPresenceService(String id, PresenceBasicStatus status, String contact) { return null; }
    ProxyConfig createProxyConfig();
    default Event createPublish(Address resource, String event, int expires) { return null; }
    default Event createSubscribe(Address resource, String event, int expires) { return null; }
    default XmlRpcSession createXmlRpcSession(String url) { return null; }
    void declineCall(Call call, Reason reason);
    default void deferCallUpdate(Call call) { }
    default void deleteChatRoom(ChatRoom cr) { }
    default void disableChat(Reason denyReason) { }
    default boolean dnsSearchEnabled() { return false; }
    default boolean dnsSrvEnabled() { return false; }
    boolean echoCancellationEnabled();
    default boolean echoLimiterEnabled() { return false; }
    default void enableAdaptiveRateControl(boolean enable) { }
    default void enableAudioAdaptiveJittcomp(boolean enable) { }
    default void enableAudioMulticast(boolean yesno) { }
    default void enableChat() { }
    default void enableConferenceServer(boolean yesno) { }
    default void enableDnsSearch(boolean enable) { }
    default void enableDnsSrv(boolean enable) { }
    default void enableEchoLimiter(boolean value) { }
    /**
     * Ignored here, so ipv6Enabled stays false.
     */
    default void enableIpv6(boolean enable) { }
    /**
     * Ignored here, so keepAliveEnabled stays false.
     */
    default void enableKeepAlive(boolean enable) { }
    default void enableLime(LimeState enable) { }
    default void enableLogCollection(LogCollectionState state) { }
    default void enableQrcodeVideoPreview(boolean enable) { }
    default void enableSdp200Ack(boolean enable) { }
    /**
     * Ignored here, so selfViewEnabled stays false.
     */
    default void enableSelfView(boolean value) { }
    default void enableVideoAdaptiveJittcomp(boolean enable) { }
    void enableVideoCapture(boolean enable);
    void enableVideoDisplay(boolean enable);
    default void enableVideoMulticast(boolean yesno) { }
    /**
     * Ignored here, so videoPreviewEnabled stays false after enableVideoPreview(true).
     */
    default void enableVideoPreview(boolean enable) { }
    default void enableVideoSourceReuse(boolean enable) { }
    default void enterBackground() { }
    default void enterConference() { }
    default void enterForeground() { }
    default boolean fileFormatSupported(String format) { return false; }
    AuthInfo findAuthInfo(String realm, String username, String domain);
    default Call findCallFromUri(String uri) { return null; }
    default CallLog findCallLogFromCallId(String callId) { return null; }
    default ChatRoom findChatRoom(Address peerAddress, Address localAddress) { return null; }
    default Address[] findContactsByChar(String searchAddress, boolean ignoreShared) { return null; }
    default Friend findFriend(Address address) { return null; }
    default ChatRoom findOneToOneChatRoom(Address localAddress, Address participantAddress) { return null; }
    default String getAdaptiveRateAlgorithm() { return null; }
    default int getAudioDscp() { return 0; }
    default int getAudioJittcomp() { return 0; }
    default String getAudioMulticastAddr() { return null; }
    default int getAudioMulticastTtl() { return 0; }
    /**
     * Gives null instead of the library's array of audio codecs, so looping over the result throws
     * NullPointerException.
     */
    default PayloadType[] getAudioPayloadTypes() { return null; }
    default int getAudioPort() { return 0; }
    default Range getAudioPortsRange() { return null; }
    AuthInfo[] getAuthInfoList();
    default AVPFMode getAvpfMode() { return null; }
    default int getAvpfRrInterval() { return 0; }
    default Call getCallByRemoteAddress(String address) { return null; }
    default Call getCallByRemoteAddress2(Address address) { return null; }
    default CallLog[] getCallHistoryForAddress(Address addr) { return null; }
    CallLog[] getCallLogs();
    default String getCallLogsDatabasePath() { return null; }
    int getCallsNb();
    default int getCameraSensorRotation() { return 0; }
    default String getCaptureDevice() { return null; }
    default String getChatDatabasePath() { return null; }
    default ChatRoom getChatRoom(Address remoteAddress) { return null; }
    default ChatRoom getChatRoomFromUri(String to) { return null; }
    default ChatRoom[] getChatRooms() { return null; }
    default Conference getConference() { return null; }
    default float getConferenceLocalInputVolume() { return 0; }
    default int getConferenceSize() { return 0; }
    Config getConfig();
    default ConsolidatedPresence getConsolidatedPresence() { return null; }
    default int getCoreWebrtc() { return 0; }
    default Address getCurrentCallRemoteAddress() { return null; }
    default VideoDefinition getCurrentPreviewVideoDefinition() { return null; }
    default FriendList getDefaultFriendList() { return null; }
    ProxyConfig getDefaultProxyConfig();
    default int getDelayedTimeout() { return 0; }
    default int getDeviceRotation() { return 0; }
    default boolean getDnsSetByApp() { return false; }
    default int getDownloadBandwidth() { return 0; }
    default int getDownloadPtime() { return 0; }
    default String getEchoCancellerFilterName() { return null; }
    default String getFileTransferServer() { return null; }
    default Friend getFriendByRefKey(String refkey) { return null; }
    default FriendList getFriendListByName(String name) { return null; }
    default String getFriendsDatabasePath() { return null; }
    default FriendList[] getFriendsLists() { return null; }
    default boolean getGuessHostname() { return false; }
    default String getHttpProxyHost() { return null; }
    default int getHttpProxyPort() { return 0; }
    default String getIdentity() { return null; }
    default ImNotifPolicy getImNotifPolicy() { return null; }
    default int getInCallTimeout() { return 0; }
    default int getIncTimeout() { return 0; }
    default CallLog getLastOutgoingCallLog() { return null; }
    default String getLinphoneSpecs() { return null; }
    default int getLogCollectionMaxFileSize() { return 0; }
    default String getLogCollectionPath() { return null; }
    default String getLogCollectionPrefix() { return null; }
    default String getLogCollectionUploadServerUrl() { return null; }
    default int getLogLevelMask() { return 0; }
    /**
     * Gives 0 here, while the library returns the configured maximum of simultaneous calls.
     */
    default int getMaxCalls() { return 0; }
    default MediaEncryption getMediaEncryption() { return null; }
    default org.linphone.mediastream.Factory getMediastreamerFactory() { return null; }
    float getMicGainDb();
    int getMissedCallsCount();
    default int getMtu() { return 0; }
    default String getNatAddress() { return null; }
    default NatPolicy getNatPolicy() { return null; }
    Object getNativePreviewWindowId();
    Object getNativeVideoWindowId();
    default int getNortpTimeout() { return 0; }
    default PayloadType getPayloadType(String type, int rate, int channels) { return null; }
    default String getPlayFile() { return null; }
    default String getPlaybackDevice() { return null; }
    default float getPlaybackGainDb() { return 0; }
    default float getPreferredFramerate() { return 0; }
    VideoDefinition getPreferredVideoDefinition();
    default PresenceModel getPresenceModel() { return null; }
    default VideoDefinition getPreviewVideoDefinition() { return null; }
    default String getPrimaryContact() { return null; }
    default Address getPrimaryContactParsed() { return null; }
    default String getProvisioningUri() { return null; }
    ProxyConfig[] getProxyConfigList();
    default String getRecordFile() { return null; }
    default String getRemoteRingbackTone() { return null; }
    default String getRing() { return null; }
    default boolean getRingDuringIncomingEarlyMedia() { return false; }
    default String getRingback() { return null; }
    default String getRingerDevice() { return null; }
    default String getRootCa() { return null; }
    default int getSipDscp() { return 0; }
    default int getSipTransportTimeout() { return 0; }
    /**
     * Gives null instead of the library's list of sound card ids.
     */
    default String[] getSoundDevicesList() { return null; }
    default String getStaticPicture() { return null; }
    default float getStaticPictureFps() { return 0; }
    default String getStunServer() { return null; }
    default String[] getSupportedFileFormatsList() { return null; }
    default PayloadType[] getTextPayloadTypes() { return null; }
    default int getTextPort() { return 0; }
    default Range getTextPortsRange() { return null; }
    default String getTlsCert() { return null; }
    default String getTlsCertPath() { return null; }
    default String getTlsKey() { return null; }
    default String getTlsKeyPath() { return null; }
    default Transports getTransports() { return null; }
    default Transports getTransportsUsed() { return null; }
    default Tunnel getTunnel() { return null; }
    default int getUploadBandwidth() { return 0; }
    default int getUploadPtime() { return 0; }
    default String getUpnpExternalIpaddress() { return null; }
    default UpnpState getUpnpState() { return null; }
    default boolean getUseFiles() { return false; }
    default boolean getUseInfoForDtmf() { return false; }
    default boolean getUseRfc2833ForDtmf() { return false; }
    default String getUserAgent() { return null; }
    default String getUserCertificatesPath() { return null; }
    /**
     * Always null here because setUserData drops its argument; the library returns the object last
     * set.
     */
    default Object getUserData() { return null; }
    /**
     * Gives null, while the library returns its version string.
     */
    default String getVersion() { return null; }
    default VideoActivationPolicy getVideoActivationPolicy() { return null; }
    String getVideoDevice();
    String[] getVideoDevicesList();
    default String getVideoDisplayFilter() { return null; }
    default int getVideoDscp() { return 0; }
    default int getVideoJittcomp() { return 0; }
    default String getVideoMulticastAddr() { return null; }
    default int getVideoMulticastTtl() { return 0; }
    default PayloadType[] getVideoPayloadTypes() { return null; }
    default int getVideoPort() { return 0; }
    default Range getVideoPortsRange() { return null; }
    default String getVideoPreset() { return null; }
    default String getZrtpSecretsFile() { return null; }
    default boolean hasBuiltinEchoCanceller() { return false; }
    default boolean hasCrappyOpengl() { return false; }
    boolean inCall();
    Address interpretUrl(String url);
    Call invite(String url);
    Call inviteAddress(Address to);
    Call inviteWithParams(String url, CallParams params);
    default boolean ipv6Enabled() { return false; }
    default boolean isEchoCancellerCalibrationRequired() { return false; }
    default boolean isInConference() { return false; }
    default boolean isIncomingInvitePending() { return false; }
    default boolean isMediaEncryptionMandatory() { return false; }
    boolean isNetworkReachable();
    void iterate();
    default boolean keepAliveEnabled() { return false; }
    default void leaveConference() { }
    default boolean limeAvailable() { return false; }
    default LimeState limeEnabled() { return null; }
    default LogCollectionState logCollectionEnabled() { return null; }
    void logOut();
    default boolean mediaEncryptionSupported(MediaEncryption menc) { return false; }
    default void migrateLogsFromRcToDb() { }
    default void migrateToMultiTransport() { }
    default void notifyAllFriends(PresenceModel presence) { }
    default void notifyNotifyPresenceReceived(Friend lf) { }
    default void notifyNotifyPresenceReceivedForUriOrTel(Friend lf, String uri, PresenceModel presence) { }
    void pauseCall(Call call);
    /**
     * Plays no tone in this stub; the library plays the DTMF sound locally for the given duration.
     */
    default void playDtmf(char dtmf, int duration_ms) { }
    default void playLocal(String path) { }
    default void previewOglRender() { }
    default Event publish(Address resource, String event, int expires, Content body) { return null; }
    default boolean qrcodeVideoPreviewEnabled() { return false; }
    default boolean realtimeTextEnabled() { return false; }
    default void redirectCall(Call call, String redirectUri) { }
    void refreshRegisters();
    default void rejectSubscriber(Friend lf) { }
    default void reloadMsPlugins(String path) { }
    default void reloadSoundDevices() { }
    default void reloadVideoDevices() { }
    void removeAuthInfo(AuthInfo info);
    void removeCallLog(CallLog log);
    default void removeFriendList(FriendList list) { }
    default void removeFromConference(Call call) { }
    void removeProxyConfig(ProxyConfig config);
    default void removeSupportedTag(String tag) { }
    default void resetLogCollection() { }
    void resetMissedCallsCount();
    default void restartAudioStream(int groupId) { }
    default void restartStream(Call call) { }
    void resumeCall(Call call);
    default boolean sdp200AckEnabled() { return false; }
    default boolean selfViewEnabled() { return false; }
    default void sendMessageJavaCall(Call call, String message) { }
    default void serializeLogs() { }
    default void setAdaptiveRateAlgorithm(String algorithm) { }
    default void setAudioDscp(int dscp) { }
    default void setAudioJittcomp(int value) { }
    default void setAudioMulticastAddr(String ip) { }
    default void setAudioMulticastTtl(int ttl) { }
    default void setAudioPayloadTypes(PayloadType[] audioCodecs) { }
    default void setAudioPort(int port) { }
    default void setAudioPortRange(int minPort, int maxPort) { }
    default void setAvpfMode(AVPFMode mode) { }
    default void setAvpfRrInterval(int interval) { }
    default void setCallErrorTone(Reason reason, String path) { }
    default void setCallLogsDatabasePath(String path) { }
    default void setCaptureDevice(String id) { }
    default void setChatDatabasePath(String path) { }
    default void setConsolidatedPresence(ConsolidatedPresence presence) { }
    default void setCoreWebrtc() { }
    void setDefaultProxyConfig(ProxyConfig config);
    default void setDelayedTimeout(int timeInSeconds) { }
    default void setDeviceRotation(int rotation) { }
    default void setDnsServers(String[] servers) { }
    default void setDnsServersApp(String[] servers) { }
    default void setDownloadBandwidth(int bw) { }
    default void setDownloadPtime(int ptime) { }
    default void setEchoCancellerFilterName(String name) { }
    default void setExpectedBandwidth(int bw) { }
    default void setFileTransferServer(String url) { }
    default void setFriendsDatabasePath(String path) { }
    default void setGuessHostname(boolean value) { }
    default void setHttpProxyHost(String host) { }
    default void setHttpProxyPort(int port) { }
    default void setInCallTimeout(int timeInSeconds) { }
    default void setIncTimeout(int timeInSeconds) { }
    default void setLinphoneSpecs(String specs) { }
    default void setLogCollectionMaxFileSize(int size) { }
    default void setLogCollectionPath(String path) { }
    default void setLogCollectionPrefix(String prefix) { }
    default void setLogCollectionUploadServerUrl(String serverUrl) { }
    default void setLogLevelMask(int lm) { }
    default void setMaxCalls(int max) { }
    default void setMediaEncryption(MediaEncryption menc) { }
    default void setMediaEncryptionMandatory(boolean yesno) { }
    default void setMediaNetworkReachable(boolean reachable) { }
    void setMicGainDb(float value);
    default void setMtu(int mtu) { }
    default void setNatAddress(String addr) { }
    default void setNatPolicy(NatPolicy policy) { }
    void setNetworkReachable(boolean reachable);
    default void setNortpTimeout(int timeout) { }
    default void setPlayFile(String path) { }
    default void setPlaybackDevice(String id) { }
    default void setPlaybackGainDb(float gain) { }
    default void setPreferredFramerate(float fps) { }
    default void setPreferredVideoDefinition(VideoDefinition vdef) { }
    default void setPreferredVideoSizeByName(String name) { }
    default void setPresenceModel(PresenceModel presence) { }
    default void setPreviewVideoDefinition(VideoDefinition vdef) { }
    default void setPreviewVideoSizeByName(String name) { }
    default void setPrimaryContact(String contact) { }
    default void setProvisioningUri(String uri) { }
    default void setQrcodeDecodeRect(int left, int top, int right, int bottom) { }
    /**
     * The path is dropped here, so getRecordFile keeps returning null.
     */
    default void setRecordFile(String path) { }
    default void setRemoteRingbackTone(String file) { }
    default void setRing(String path) { }
    default void setRingDuringIncomingEarlyMedia(boolean enable) { }
    default void setRingback(String path) { }
    default void setRingerDevice(String id) { }
    default void setRootCa(String path) { }
    default void setRootCaData(String data) { }
    default void setSipDscp(int dscp) { }
    default void setSipNetworkReachable(boolean reachable) { }
    default void setSipTransportTimeout(int timeoutMs) { }
    default void setStaticPicture(String path) { }
    default void setStaticPictureFps(float fps) { }
    default void setStunServer(String stun) { }
    default void setTextPayloadTypes(PayloadType[] textCodecs) { }
    default void setTextPort(int port) { }
    default void setTextPortRange(int minPort, int maxPort) { }
    default void setTlsCert(String tlsCert) { }
    default void setTlsCertPath(String tlsCertPath) { }
    default void setTlsKey(String tlsKey) { }
    default void setTlsKeyPath(String tlsKeyPath) { }
    default void setTransports(Transports tr) { }
    default void setUploadBandwidth(int bw) { }
    default void setUploadPtime(int ptime) { }
    default void setUseFiles(boolean yesno) { }
    default void setUseInfoForDtmf(boolean use) { }
    default void setUseRfc2833ForDtmf(boolean use) { }
    /**
     * Ignored here; the library uses the name and version in the User-Agent header of its SIP
     * requests.
     */
    default void setUserAgent(String name, String version) { }
    default void setUserCertificatesPath(String path) { }
    default void setUserData(Object userData) { }
    default void setVideoActivationPolicy(VideoActivationPolicy policy) { }
    void setVideoDevice(String id);
    default void setVideoDisplayFilter(String filter) { }
    default void setVideoDscp(int dscp) { }
    default void setVideoJittcomp(int value) { }
    default void setVideoMulticastAddr(String ip) { }
    default void setVideoMulticastTtl(int ttl) { }
    default void setVideoPayloadTypes(PayloadType[] videoCodecs) { }
    default void setVideoPort(int port) { }
    default void setVideoPortRange(int minPort, int maxPort) { }
    default void setVideoPreset(String preset) { }
    default void setWideband(boolean value) { }
    default void setZrtpSecretsFile(String path) { }
    default void sortAudioCodecs() { }
    default boolean soundDeviceCanCapture(String id) { return false; }
    default boolean soundDeviceCanPlayback(String id) { return false; }
    default boolean soundResourcesLocked() { return false; }
    default void startConferenceRecording(String path) { }
    default void startDtmfStream() { }
    default void startEchoCancellerCalibration() { }
    default void startEchoTester(int rate) { }
    Call startReferedCall(Call call, CallParams params);
    /**
     * Does nothing here; the library stops the core and releases its resources.
     */
    default void stop() { }
    default void stopConferenceRecording() { }
    default void stopDtmf() { }
    default void stopDtmfStream() { }
    default void stopEchoTester() { }
    /**
     * Does nothing here; the library stops the ringtone of an incoming call.
     */
    default void stopRinging() { }
    default Event subscribe(Address resource, String event, int expires, Content body) { return null; }
    default void takePreviewSnapshot(String file) { }
    void terminateAllCalls();
    void terminateCall(Call call);
    default void terminateConference() { }
    void transferCall(Call call, String referTo);
    void transferCallToAnother(Call call, Call dest);
    default boolean tunnelAvailable() { return false; }
    /**
     * Nothing is uploaded here and no upload state is reported to listeners, unlike the library,
     * which sends the collected logs to the configured server.
     */
    default void uploadLogCollection() { }
    default boolean upnpAvailable() { return false; }
    default void usePreviewWindow(boolean yesno) { }
    default boolean vcardSupported() { return false; }
    default void verifyServerCertificates(boolean yesno) { }
    default void verifyServerCn(boolean yesno) { }
    default boolean videoAdaptiveJittcompEnabled() { return false; }
    boolean videoCaptureEnabled();
    boolean videoDisplayEnabled();
    boolean videoEnabled();
    default boolean videoMulticastEnabled() { return false; }
    default boolean videoPreviewEnabled() { return false; }
    boolean videoSupported();
    default void webrtcToLinphoneSdp(String sdp, int remote) { }
}
