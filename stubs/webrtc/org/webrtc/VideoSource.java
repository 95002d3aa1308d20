/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. A video source passes the
 * frames its capturer reports on to the tracks made from it.
 */
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/** The source of local video tracks, fed by a capturer. */
public class VideoSource {
    private final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            if (disposed) return;
            for (VideoTrack track : tracks) {
                if (!track.isDisposed()) track.deliver(frame);
            }
        }
    };

    VideoSource() {
    }

    /** The observer a capturer is initialized with, so its frames reach this source. */
    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /** Frees the source; frames captured afterwards are dropped. */
    public void dispose() {
        disposed = true;
        tracks.clear();
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }
}
