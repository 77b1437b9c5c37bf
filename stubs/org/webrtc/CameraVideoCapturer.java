// Stand-in for Google WebRTC's org.webrtc.CameraVideoCapturer (the native library cannot load on a JVM).
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

    /** Told about camera errors while capturing. */
    interface CameraEventsHandler {
        void onCameraError(String errorDescription);
    }

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    void switchCamera(CameraSwitchHandler switchEventsHandler);
}
