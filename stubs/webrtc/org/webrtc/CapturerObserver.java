/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. What a capturer reports
 * to the video source it feeds.
 */
package org.webrtc;

/** Receives a capturer's start, stop and frames. */
public interface CapturerObserver {
    /** Capturing started, or failed to when [success] is false. */
    void onCapturerStarted(boolean success);

    /** Capturing stopped. */
    void onCapturerStopped();

    /** A new frame was captured. */
    void onFrameCaptured(VideoFrame frame);
}
