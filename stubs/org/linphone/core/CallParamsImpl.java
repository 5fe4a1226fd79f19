/* Stand-in for the SIP engine's call parameters (org.linphone.core.CallParams), kept in memory. */
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps call settings in plain fields, and copy or from builds a new instance from them; unlike
 * the library, which reports the video size a call actually negotiated, the sent and received
 * video definitions here are a fixed 640x480 whenever video is on in that direction.
 */
class CallParamsImpl implements CallParams {
    /** The app's wrappers read this field by reflection; the stand-in has no native object. */
    private long nativePtr;
    private boolean videoEnabled;
    private MediaDirection videoDirection = MediaDirection.SendRecv;
    private MediaDirection audioDirection = MediaDirection.SendRecv;
    private boolean lowBandwidth;
    private String recordFile;
    private final Map<String, String> customHeaders = new HashMap<>();

    @Override
    public boolean videoEnabled() {
        return videoEnabled;
    }

    @Override
    public void enableVideo(boolean enable) {
        videoEnabled = enable;
    }

    @Override
    public MediaDirection getVideoDirection() {
        return videoDirection;
    }

    @Override
    public void setVideoDirection(MediaDirection direction) {
        videoDirection = direction;
    }

    @Override
    public MediaDirection getAudioDirection() {
        return audioDirection;
    }

    @Override
    public void setAudioDirection(MediaDirection direction) {
        audioDirection = direction;
    }

    /** The video size sent: VGA while video is on and sent, else none. */
    @Override
    public VideoDefinition getSentVideoDefinition() {
        boolean sending = videoDirection == MediaDirection.SendRecv || videoDirection == MediaDirection.SendOnly;
        return videoEnabled && sending ? new VideoDefinitionImpl(640, 480, "vga") : null;
    }

    /** The video size received: VGA while video is on and received, else none. */
    @Override
    public VideoDefinition getReceivedVideoDefinition() {
        boolean receiving = videoDirection == MediaDirection.SendRecv || videoDirection == MediaDirection.RecvOnly;
        return videoEnabled && receiving ? new VideoDefinitionImpl(640, 480, "vga") : null;
    }

    @Override
    public void addCustomHeader(String key, String value) {
        customHeaders.put(key, value);
    }

    @Override
    public String getCustomHeader(String name) {
        return customHeaders.get(name);
    }

    @Override
    public void enableLowBandwidth(boolean enable) {
        lowBandwidth = enable;
    }

    @Override
    public boolean lowBandwidthEnabled() {
        return lowBandwidth;
    }

    @Override
    public String getRecordFile() {
        return recordFile;
    }

    @Override
    public void setRecordFile(String path) {
        recordFile = path;
    }

    @Override
    public CallParams copy() {
        CallParamsImpl p = new CallParamsImpl();
        p.videoEnabled = videoEnabled;
        p.videoDirection = videoDirection;
        p.audioDirection = audioDirection;
        p.lowBandwidth = lowBandwidth;
        p.recordFile = recordFile;
        p.customHeaders.putAll(customHeaders);
        return p;
    }

    /** Copies the parameters of any CallParams (the app's wrappers included) through the interface. */
    static CallParamsImpl from(CallParams params) {
        CallParamsImpl p = new CallParamsImpl();
        if (params == null) return p;
        p.videoEnabled = params.videoEnabled();
        if (params.getVideoDirection() != null) p.videoDirection = params.getVideoDirection();
        if (params.getAudioDirection() != null) p.audioDirection = params.getAudioDirection();
        p.lowBandwidth = params.lowBandwidthEnabled();
        p.recordFile = params.getRecordFile();
        if (params instanceof CallParamsImpl) p.customHeaders.putAll(((CallParamsImpl) params).customHeaders);
        return p;
    }
}
