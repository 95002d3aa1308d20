/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. One media section of a
 * session: its mid and the receiver of the peer's track.
 */
package org.webrtc;

/** A media section (mid) of a PeerConnection. */
public class RtpTransceiver {
    private final String mid;
    private final RtpReceiver receiver;

    RtpTransceiver(String mid, RtpReceiver receiver) {
        this.mid = mid;
        this.receiver = receiver;
    }

    /** The section's mid in the SDP. */
    public String getMid() {
        return mid;
    }

    /** The receiver of the peer's track in this section. */
    public RtpReceiver getReceiver() {
        return receiver;
    }
}
