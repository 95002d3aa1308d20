/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. A PeerConnection's stats
 * at one moment.
 */
package org.webrtc;

import java.util.Map;

/** The stats objects of a PeerConnection, by id. */
public class RTCStatsReport {
    private final long timestampUs;
    private final Map<String, RTCStats> stats;

    RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.timestampUs = timestampUs;
        this.stats = stats;
    }

    /** When the report was taken, in microseconds. */
    public long getTimestampUs() {
        return timestampUs;
    }

    /** The stats objects by id. */
    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
