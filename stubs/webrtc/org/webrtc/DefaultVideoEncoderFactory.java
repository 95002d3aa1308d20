/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. The encoder factory only
 * records its settings: the stand-in encodes no video.
 */
package org.webrtc;

/** Video encoders of a PeerConnectionFactory, bound to the shared rendering context. */
public class DefaultVideoEncoderFactory {
    final EglBase.Context sharedContext;
    final boolean enableIntelVp8Encoder;
    final boolean enableH264HighProfile;

    /** Encoders sharing [sharedContext]; the flags allow Intel's VP8 encoder and H.264 High. */
    public DefaultVideoEncoderFactory(
            EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.sharedContext = sharedContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }
}
