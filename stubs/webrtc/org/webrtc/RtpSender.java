/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. The sending side of a
 * local track added to a PeerConnection.
 */
package org.webrtc;

/** Sends one local track. */
public class RtpSender {
    private final MediaStreamTrack track;
    final java.util.List<String> streamIds;

    RtpSender(MediaStreamTrack track, java.util.List<String> streamIds) {
        this.track = track;
        this.streamIds = streamIds;
    }

    /** The track being sent. */
    public MediaStreamTrack track() {
        return track;
    }
}
