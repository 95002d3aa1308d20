/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. An audio track, local
 * (from an AudioSource) or received from the peer.
 */
package org.webrtc;

/** An audio track; muting is [setEnabled] false. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return AUDIO_TRACK_KIND;
    }
}
