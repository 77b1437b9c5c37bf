// Stand-in for Google WebRTC's org.webrtc.Camera1Enumerator (the native library cannot load on a JVM): lists the
// device's cameras through android.hardware.Camera; its capturers deliver no frames (blank camera).
package org.webrtc;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class Camera1Enumerator implements CameraEnumerator {

    @Override
    public String[] getDeviceNames() {
        String[] deviceNames = new String[Camera.getNumberOfCameras()];
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < deviceNames.length; i++) {
            Camera.getCameraInfo(i, info);
            deviceNames[i] = "Camera " + i + ", Facing "
                    + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
        }
        return deviceNames;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return deviceName.endsWith("Facing front");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new BlankCameraCapturer(this, deviceName);
    }
}
