/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. A video frame: its
 * buffer's size, rotation and capture time (the stand-in carries no pixels).
 */
package org.webrtc;

/** One frame of a video track. */
public class VideoFrame {
    /** The picture of a frame. */
    public interface Buffer {
        /** Width in pixels. */
        int getWidth();

        /** Height in pixels. */
        int getHeight();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    /** A frame of [buffer], to be shown turned by [rotation] degrees, captured at [timestampNs]. */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    /** The picture. */
    public Buffer getBuffer() {
        return buffer;
    }

    /** Clockwise rotation in degrees: 0, 90, 180 or 270. */
    public int getRotation() {
        return rotation;
    }

    /** Capture time in nanoseconds. */
    public long getTimestampNs() {
        return timestampNs;
    }

    /** Width as shown, after rotation. */
    public int getRotatedWidth() {
        return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
    }

    /** Height as shown, after rotation. */
    public int getRotatedHeight() {
        return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
    }
}
