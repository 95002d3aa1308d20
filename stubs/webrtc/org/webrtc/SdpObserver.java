/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. The callbacks of the
 * session-description calls of a PeerConnection.
 */
package org.webrtc;

/** Results of createOffer / createAnswer and setLocalDescription / setRemoteDescription. */
public interface SdpObserver {
    /** A description was created. */
    void onCreateSuccess(SessionDescription sdp);

    /** A description was applied. */
    void onSetSuccess();

    /** Creating a description failed with [error]. */
    void onCreateFailure(String error);

    /** Applying a description failed with [error]. */
    void onSetFailure(String error);
}
