/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. The common part of audio
 * and video tracks: id, kind, enabled flag and disposal.
 */
package org.webrtc;

/** A local or remote media track. */
public abstract class MediaStreamTrack {
    /** The kind of an audio track. */
    public static final String AUDIO_TRACK_KIND = "audio";

    /** The kind of a video track. */
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    /** The track's id. */
    public String id() {
        return id;
    }

    /** [AUDIO_TRACK_KIND] or [VIDEO_TRACK_KIND]. */
    public abstract String kind();

    /** Whether the track carries media. */
    public boolean enabled() {
        return enabled;
    }

    /** Turns the track's media on or off; false once the track is disposed. */
    public boolean setEnabled(boolean enable) {
        if (disposed) return false;
        enabled = enable;
        return true;
    }

    /** Frees the track; disposing twice does nothing. */
    public void dispose() {
        disposed = true;
        enabled = false;
    }

    boolean isDisposed() {
        return disposed;
    }
}
