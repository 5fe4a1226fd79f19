/*
 * Stand-in for the SIP engine's CallStats (org.linphone.core); no media, no network.
 * It declares the members the app's implementations override; members that the stand-in's own
 * implementation does not give a behaviour have a default body.
 */
package org.linphone.core;

public interface CallStats {
    float getUploadBandwidth();
    float getDownloadBandwidth();
    float getLocalLossRate();
    default float getEstimatedDownloadBandwidth() { return 0; }
    default IceState getIceState() { return null; }
    default AddressFamily getIpFamilyOfRemote() { return null; }
    default float getJitterBufferSizeMs() { return 0; }
    default int getLatePacketsCumulativeNumber() { return 0; }
    float getLocalLateRate();
    default float getReceiverInterarrivalJitter() { return 0; }
    default float getReceiverLossRate() { return 0; }
    default float getRoundTripDelay() { return 0; }
    default float getRtcpDownloadBandwidth() { return 0; }
    default float getRtcpUploadBandwidth() { return 0; }
    default float getSenderInterarrivalJitter() { return 0; }
    default float getSenderLossRate() { return 0; }
    StreamType getType();
    default UpnpState getUpnpState() { return null; }
    default Object getUserData() { return null; }
    default void setUserData(Object data) { }
}
