/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. A session description:
 * its type and its SDP text.
 */
package org.webrtc;

/** An offer or answer in SDP form. */
public class SessionDescription {
    /** The role of a description in the offer/answer exchange. */
    public enum Type {
        OFFER,
        PRANSWER,
        ANSWER,
        ROLLBACK
    }

    /** The role of this description. */
    public final Type type;

    /** The SDP text. */
    public final String description;

    /** A description of [type] holding [description]. */
    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
