/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. A video track hands each
 * frame of its source to its sinks while it is enabled.
 */
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/** A video track, local (from a VideoSource) or received from the peer. */
public class VideoTrack extends MediaStreamTrack {
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return VIDEO_TRACK_KIND;
    }

    /** Sends the track's frames to [sink] too; adding a sink twice has no effect. */
    public void addSink(VideoSink sink) {
        sinks.addIfAbsent(sink);
    }

    /** Stops sending frames to [sink]. */
    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }

    /** Hands [frame] to every sink while the track is enabled. */
    void deliver(VideoFrame frame) {
        if (!enabled()) return;
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }
}
