/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. Anything that takes
 * video frames: renderers and the app's proxy sinks.
 */
package org.webrtc;

/** Receives the frames of a video track. */
public interface VideoSink {
    /** Called for each frame, on the thread that delivers the track's frames. */
    void onFrame(VideoFrame frame);
}
