/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. The microphone source;
 * the stand-in records no sound.
 */
package org.webrtc;

/** The source of local audio tracks. */
public class AudioSource {
    final MediaConstraints constraints;
    private volatile boolean disposed;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    /** Frees the source. */
    public void dispose() {
        disposed = true;
    }
}
