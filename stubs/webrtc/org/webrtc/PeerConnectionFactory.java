/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. The factory of peer
 * connections and of local sources and tracks; initialize must run before a factory is built.
 */
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.JavaAudioDeviceModule;

/** Creates peer connections, sources and tracks. */
public class PeerConnectionFactory {
    private static volatile boolean initialized;

    private final JavaAudioDeviceModule audioDeviceModule;
    private final DefaultVideoEncoderFactory videoEncoderFactory;
    private final DefaultVideoDecoderFactory videoDecoderFactory;
    private volatile boolean disposed;

    private PeerConnectionFactory(Builder builder) {
        audioDeviceModule = builder.audioDeviceModule;
        videoEncoderFactory = builder.videoEncoderFactory;
        videoDecoderFactory = builder.videoDecoderFactory;
    }

    /** Process-wide setup; must run once before [builder] is used. */
    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    /** Starts building a factory. */
    public static Builder builder() {
        return new Builder();
    }

    /** A peer connection using [rtcConfig], reporting to [observer]; null once the factory is disposed. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        if (disposed) return null;
        return new PeerConnection(rtcConfig, observer);
    }

    /** A microphone source. */
    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    /** An audio track [id] of [source]. */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    /** A video source to be fed by a capturer; [isScreencast] for screen capture. */
    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    /** A video track [id] carrying the frames of [source]. */
    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.addTrack(track);
        return track;
    }

    /** Frees the factory; it creates no peer connection afterwards. */
    public void dispose() {
        disposed = true;
    }

    /** Options of [initialize]. */
    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        /** Starts building options for [applicationContext]. */
        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        /** Builder of [InitializationOptions]. */
        public static class Builder {
            private final Context applicationContext;

            private Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            /** Builds the options. */
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    /** Builder of a [PeerConnectionFactory]. */
    public static class Builder {
        private JavaAudioDeviceModule audioDeviceModule;
        private DefaultVideoEncoderFactory videoEncoderFactory;
        private DefaultVideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        /** The audio input and output to use. */
        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        /** The video encoders to use. */
        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        /** The video decoders to use. */
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        /** Builds the factory; [initialize] must have run. */
        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            }
            return new PeerConnectionFactory(this);
        }
    }
}
