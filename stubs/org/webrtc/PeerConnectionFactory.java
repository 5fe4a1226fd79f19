/* Stand-in for WebRTC's PeerConnectionFactory (org.webrtc): makes the stand-in's sources, tracks and connections; no media. */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    /** Global settings given once before any factory is built. */
    public static class InitializationOptions {
        final Context context;
        final boolean enableInternalTracer;

        InitializationOptions(Context context, boolean enableInternalTracer) {
            this.context = context;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context context) {
            return new Builder(context);
        }

        /** Builds InitializationOptions. */
        public static class Builder {
            private final Context context;
            private boolean enableInternalTracer;

            Builder(Context context) {
                this.context = context;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                this.enableInternalTracer = enable;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(context, enableInternalTracer);
            }
        }
    }

    /** Factory options. */
    public static class Options {
    }

    /** Builds a PeerConnectionFactory. */
    public static class Builder {
        private Options options;

        Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    PeerConnectionFactory() {
    }

    public void dispose() {
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
