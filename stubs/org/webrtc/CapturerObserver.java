// Stand-in for Google WebRTC's org.webrtc.CapturerObserver (the native library cannot load on a JVM).
package org.webrtc;

/**
 * Told by a capturer when capturing starts and stops.
 */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
