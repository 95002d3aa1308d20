/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. One entry of a stats
 * report, such as a candidate pair or a candidate.
 */
package org.webrtc;

import java.util.Map;

/** One stats object: its type, id and members. */
public class RTCStats {
    private final long timestampUs;
    private final String type;
    private final String id;
    private final Map<String, Object> members;

    RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.id = id;
        this.members = members;
    }

    /** When the stats were taken, in microseconds. */
    public long getTimestampUs() {
        return timestampUs;
    }

    /** The kind of object, such as "candidate-pair" or "local-candidate". */
    public String getType() {
        return type;
    }

    /** The object's id, which other entries refer to. */
    public String getId() {
        return id;
    }

    /** The object's values by name. */
    public Map<String, Object> getMembers() {
        return members;
    }

    @Override
    public String toString() {
        return "{type: " + type + ", id: " + id + ", " + members + "}";
    }
}
