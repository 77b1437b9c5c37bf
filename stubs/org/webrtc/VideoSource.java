// Stand-in for Google WebRTC's org.webrtc.VideoSource (the native library cannot load on a JVM): a blank source.
package org.webrtc;

public class VideoSource {

    // the blank camera produces no frames, so there is nothing to forward to the tracks
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }
    };

    VideoSource() {
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
    }
}
