/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. The callback of
 * PeerConnection.getStats.
 */
package org.webrtc;

/** Receives a stats report. */
public interface RTCStatsCollectorCallback {
    /** The report asked for, delivered on the PeerConnection's thread. */
    void onStatsDelivered(RTCStatsReport report);
}
