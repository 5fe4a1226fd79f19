/* Stand-in for the SIP engine's per-stream call statistics (org.linphone.core.CallStats); no media flows, so all figures are 0. */
package org.linphone.core;

class CallStatsImpl implements CallStats {
    /** The app's wrappers read this field by reflection; the stand-in has no native object. */
    private long nativePtr;
    private final StreamType type;

    CallStatsImpl(StreamType type) {
        this.type = type;
    }

    @Override
    public StreamType getType() {
        return type;
    }

    @Override
    public float getUploadBandwidth() {
        return 0;
    }

    @Override
    public float getDownloadBandwidth() {
        return 0;
    }

    @Override
    public float getLocalLossRate() {
        return 0;
    }

    @Override
    public float getLocalLateRate() {
        return 0;
    }
}
