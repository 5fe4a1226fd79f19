/*
 * Stand-in for the SIP engine's CallParams (org.linphone.core); no media, no network.
 * It declares the members the app's implementations override; members that the stand-in's own
 * implementation does not give a behaviour have a default body.
 */
package org.linphone.core;

/**
 * Declares the call settings the app reads and writes. In this stub each default setter ignores
 * its argument and each default getter returns a fixed null, false or 0, whereas the library's
 * call parameters store and report them; for example, enableAudio(true) followed by audioEnabled()
 * still gives false here.
 */
public interface CallParams {
    boolean videoEnabled();
    void enableVideo(boolean enable);
    MediaDirection getVideoDirection();
    void setVideoDirection(MediaDirection direction);
    VideoDefinition getSentVideoDefinition();
    default PayloadType getUsedAudioPayloadType() { return null; }
    void addCustomHeader(String key, String value);
    default void addCustomSdpAttribute(String key, String value) { }
    default void addCustomSdpMediaAttribute(StreamType streamType, String key, String value) { }
    default boolean audioEnabled() { return false; }
    default boolean audioMulticastEnabled() { return false; }
    default void clearCustomSdpAttributes() { }
    default void clearCustomSdpMediaAttributes(StreamType streamType) { }
    CallParams copy();
    default boolean earlyMediaSendingEnabled() { return false; }
    default void enableAudio(boolean enable) { }
    default void enableAudioMulticast(boolean enable) { }
    default void enableEarlyMediaSending(boolean enable) { }
    void enableLowBandwidth(boolean enable);
    default void enableRealtimeText(boolean enable) { }
    default void enableVideoMulticast(boolean enable) { }
    MediaDirection getAudioDirection();
    String getCustomHeader(String name);
    default String getCustomSdpAttribute(String name) { return null; }
    default String getCustomSdpMediaAttribute(StreamType streamType, String name) { return null; }
    default boolean getLocalConferenceMode() { return false; }
    default MediaEncryption getMediaEncryption() { return null; }
    default int getPrivacy() { return 0; }
    default float getReceivedFramerate() { return 0; }
    VideoDefinition getReceivedVideoDefinition();
    String getRecordFile();
    default String getRtpProfile() { return null; }
    default float getSentFramerate() { return 0; }
    default String getSessionName() { return null; }
    default PayloadType getUsedTextPayloadType() { return null; }
    default PayloadType getUsedVideoPayloadType() { return null; }
    default Object getUserData() { return null; }
    boolean lowBandwidthEnabled();
    default boolean realtimeTextEnabled() { return false; }
    default void setAudioBandwidthLimit(int limit) { }
    void setAudioDirection(MediaDirection direction);
    default void setMediaEncryption(MediaEncryption encryption) { }
    default void setPrivacy(int privacy) { }
    void setRecordFile(String path);
    default void setSessionName(String name) { }
    default void setUserData(Object data) { }
    default boolean videoMulticastEnabled() { return false; }
}
