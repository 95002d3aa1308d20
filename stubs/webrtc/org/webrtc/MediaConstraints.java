/*
 * Stand-in for the native WebRTC engine, which cannot load on the JVM host this project builds and
 * tests on; written for this project with only the members the app uses. Key/value constraints
 * passed to createOffer, createAnswer and createAudioSource.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Mandatory and optional key/value constraints. */
public class MediaConstraints {
    /** One constraint. */
    public static class KeyValuePair {
        private final String key;
        private final String value;

        /** The constraint [key] = [value]. */
        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        /** The constraint's name. */
        public String getKey() {
            return key;
        }

        /** The constraint's value. */
        public String getValue() {
            return value;
        }
    }

    /** Constraints that must hold. */
    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /** Constraints applied when possible. */
    public final List<KeyValuePair> optional = new ArrayList<>();

    /** The value of [key], mandatory first, or null when it is not set. */
    String find(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.getKey().equals(key)) return pair.getValue();
        }
        for (KeyValuePair pair : optional) {
            if (pair.getKey().equals(key)) return pair.getValue();
        }
        return null;
    }
}
