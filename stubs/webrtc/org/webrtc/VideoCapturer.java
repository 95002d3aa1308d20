/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. A source of video frames
 * feeding a VideoSource.
 */
package org.webrtc;

import android.content.Context;

/** Captures frames into the observer it was initialized with. */
public interface VideoCapturer {
    /** Binds the capturer to its frame thread and the observer that receives its frames. */
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    /** Starts capturing [width] x [height] frames at [framerate] per second. */
    void startCapture(int width, int height, int framerate);

    /** Stops capturing; no frame is delivered after it returns. */
    void stopCapture() throws InterruptedException;

    /** Frees the capturer. */
    void dispose();
}
