// Stand-in for Google WebRTC's org.webrtc.RTCStatsCollectorCallback (the native library cannot load on a JVM).
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
