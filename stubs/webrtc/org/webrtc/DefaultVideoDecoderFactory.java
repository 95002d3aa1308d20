/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. The decoder factory only
 * records its context: the stand-in decodes no video.
 */
package org.webrtc;

/** Video decoders of a PeerConnectionFactory, bound to the shared rendering context. */
public class DefaultVideoDecoderFactory {
    final EglBase.Context sharedContext;

    /** Decoders sharing [sharedContext]. */
    public DefaultVideoDecoderFactory(EglBase.Context sharedContext) {
        this.sharedContext = sharedContext;
    }
}
