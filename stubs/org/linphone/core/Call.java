/*
 * Stand-in for the SIP engine's Call (org.linphone.core); no media, no network.
 * It declares the members the app's implementations override; members that the stand-in's own
 * implementation does not give a behaviour have a default body.
 */
package org.linphone.core;

public interface Call {
    /** States a call passes through. */
    enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia, Connected,
        StreamsRunning, Pausing, Paused, Resuming, Referred, Error, End, PausedByRemote, UpdatedByRemote,
        IncomingEarlyMedia, Updating, Released, EarlyUpdatedByRemote, EarlyUpdating
    }

    /** Direction of a call. */
    enum Dir { Outgoing, Incoming }

    /** How a call ended, as its call log records it. */
    enum Status { Success, Aborted, Missed, Declined }

    void acceptWithParams(CallParams params);
    Core getCore();
    CallParams getCurrentParams();
    CallParams getRemoteParams();
    State getState();
    void pause();
    void resume();
    void update(CallParams params);
    void acceptUpdate(CallParams params);
    boolean cameraEnabled();
    void enableCamera(boolean enable);
    CallStats getStats(StreamType stream);
    void terminate();
    void accept();
    default void acceptEarlyMedia() { }
    default void acceptEarlyMediaWithParams(CallParams params) { }
    /**
     * Does nothing here, so listeners added to a call are never called; the engine calls them on
     * the call's events.
     */
    default void addListener(CallListener listener) { }
    default boolean askedToAutoanswer() { return false; }
    default void cancelDtmfs() { }
    void decline(Reason reason);
    /**
     * Returns 0 without declining the call, unlike the engine, which declines it with the given
     * error info; terminateWithErrorInfo and redirect likewise leave the call as it is.
     */
    default int declineWithErrorInfo(ErrorInfo errorInfo) { return 0; }
    default void deferUpdate() { }
    default boolean echoCancellationEnabled() { return false; }
    default boolean echoLimiterEnabled() { return false; }
    default void enableEchoCancellation(boolean enable) { }
    default void enableEchoLimiter(boolean enable) { }
    default String getAuthenticationToken() { return null; }
    default boolean getAuthenticationTokenVerified() { return false; }
    float getAverageQuality();
    CallLog getCallLog();
    default ChatRoom getChatRoom() { return null; }
    default Conference getConference() { return null; }
    float getCurrentQuality();
    Dir getDir();
    default Address getDiversionAddress() { return null; }
    int getDuration();
    default ErrorInfo getErrorInfo() { return null; }
    default float getMicrophoneVolumeGain() { return 0; }
    default Object getNativeVideoWindowId() { return null; }
    CallParams getParams();
    default float getPlayVolume() { return 0; }
    default Player getPlayer() { return null; }
    Reason getReason();
    default float getRecordVolume() { return 0; }
    String getReferTo();
    Address getRemoteAddress();
    String getRemoteAddressAsString();
    String getRemoteContact();
    default String getRemoteUserAgent() { return null; }
    Call getReplacedCall();
    default float getSpeakerVolumeGain() { return 0; }
    default int getStreamCount() { return 0; }
    Address getToAddress();
    default String getToHeader(String header) { return null; }
    State getTransferState();
    Call getTransferTargetCall();
    Call getTransfererCall();
    Object getUserData();
    boolean hasTransferPending();
    default boolean mediaInProgress() { return false; }
    default void oglRender() { }
    default void redirect(String url) { }
    default void removeListener(CallListener listener) { }
    default void requestNotifyNextVideoFrameDecoded() { }
    void sendDtmf(char dtmf);
    void sendDtmfs(String dtmfs);
    default void sendInfoMessage(InfoMessage message) { }
    default void sendVfuRequest() { }
    default void setAuthenticationTokenVerified(boolean verified) { }
    default void setMicrophoneVolumeGain(float gain) { }
    default void setNativeVideoWindowId(Object id) { }
    void setParams(CallParams params);
    default void setSpeakerVolumeGain(float gain) { }
    void setUserData(Object data);
    void startRecording();
    void stopRecording();
    default void takePreviewSnapshot(String path) { }
    default void takeVideoSnapshot(String path) { }
    default void terminateWithErrorInfo(ErrorInfo errorInfo) { }
    void transfer(String to);
    void transferToAnother(Call target);
    default void zoom(float factor, float cx, float cy) { }
}
