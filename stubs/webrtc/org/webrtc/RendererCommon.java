/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. Settings and events shared
 * by video renderers.
 */
package org.webrtc;

/** Renderer scaling modes and events. */
public class RendererCommon {
    private RendererCommon() {
    }

    /** How a frame is fitted into the view. */
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }

    /** What a renderer reports about the frames it shows. */
    public interface RendererEvents {
        /** The first frame was shown. */
        void onFirstFrameRendered();

        /** The frames' size or rotation changed. */
        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
