// Stand-in for Google WebRTC's org.webrtc.SurfaceViewRenderer (the native library cannot load on a JVM):
// a plain SurfaceView that shows nothing, as the tracks of the stand-in engine are blank.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // No frames arrive, so there is nothing to set up, scale, mirror or free.
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void release() {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setMirror(boolean mirror) {
    }
}
