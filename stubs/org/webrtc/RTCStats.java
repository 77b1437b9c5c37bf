// Stand-in for Google WebRTC's org.webrtc.RTCStats (the native library cannot load on a JVM).
package org.webrtc;

import java.util.Map;

/**
 * One statistics object: an id and its named values.
 */
public class RTCStats {

    private final String id;
    private final Map<String, Object> members;

    RTCStats(String id, Map<String, Object> members) {
        this.id = id;
        this.members = members;
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
