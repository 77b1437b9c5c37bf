// Stand-in for Google WebRTC's org.webrtc.MediaConstraints (the native library cannot load on a JVM).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Key/value constraints; the stand-in engine keeps them but has no media processing to tune.
 */
public class MediaConstraints {

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
