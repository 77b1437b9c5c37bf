/*
 * Runs a full-screen echo test: onCreate wires a small overlay renderer for local video and a
 * full-screen renderer for the returned stream. onStart checks that camera and microphone
 * permissions are granted, and startCall then builds an EchoTest against the group-calls server
 * from BuildConfig, using the ICE servers from CallServiceImpl. The initialized flag stops
 * startCall from building a second session until onStop stops the current one and clears the flag,
 * so each return to the foreground starts a fresh session. The hang-up button stops the session
 * and closes the screen, and the toggle button switches the camera.
 */
package com.quarano.vega.groupcalls.janus;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.R;
import com.quarano.vega.calls.CallServiceImpl;
import com.quarano.vega.videoroom.EchoTest;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class EchoTestActivity extends Activity implements View.OnClickListener {

    private SurfaceViewRenderer localRender;
    private SurfaceViewRenderer remoteRender;
    /**
     * Created only by MyInit, so it is null until the first successful start and is set back to
     * null when start-up fails.
     */
    private EchoTest echoTest;
    /**
     * Set before the session is built and cleared in onStop, so a later onStart can start again.
     */
    private boolean initialized = false;

    private ImageButton mHangup;
    private ToggleButton mSwitchCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These properties are set before the superclass call and any network use, so sockets
        // opened afterwards prefer the IPv4 stack. They apply to the whole process, not only to
        // this screen.
        System.setProperty("java.net.preferIPv6Addresses", "false");
        System.setProperty("java.net.preferIPv4Stack", "true");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_echo_test);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        localRender = (SurfaceViewRenderer) findViewById(R.id.pip_video_view);
        // Places the local surface above the full-screen remote surface so the picture-in-picture
        // view is not hidden behind it.
        localRender.setZOrderMediaOverlay(true);
        localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        remoteRender = (SurfaceViewRenderer) findViewById(R.id.fullscreen_video_view);
        remoteRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        mHangup = (ImageButton) findViewById(R.id.hangUpCall);
        mSwitchCamera = (ToggleButton) findViewById(R.id.videoTurn);
        mHangup.setOnClickListener(this);
        mSwitchCamera.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only permissions not yet granted are collected. If both are already held the call starts
        // at once; otherwise request code 9000 is matched again in onRequestPermissionsResult.
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 9000);
        } else {
            startCall();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The call starts only when every requested permission was granted; otherwise the screen closes.
        boolean granted = requestCode == 9000 && grantResults.length > 0;
        // Example: results [GRANTED, DENIED] leave granted false after the second pass. An empty
        // result array, as from an interrupted request, is already false from the length check.
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            startCall();
        } else {
            Toast.makeText(this, "Camera and microphone permissions are required", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void startCall() {
        if (!initialized) {
            initialized = true;
            // run() is called directly, so init runs synchronously on the main thread rather than
            // on another thread.
            new MyInit().run();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // echoTest can still be null here, for example when the screen stops while the permission
        // dialog is open.
        if (echoTest != null) {
            echoTest.stop();
        }
        initialized = false;
    }

    @Override
    public void onClick(View v) {
        if (v == mHangup) {
            try {
                echoTest.stop();
            } catch (Exception e) {
                Log.e("EchoTestActivity", e.getMessage(), e);
            }
            finish();
        } else if (v == mSwitchCamera) {
            echoTest.switchCamera();
        }
    }

    private class MyInit implements Runnable {
        @Override
        public void run() {
            init();
        }

        private void init() {
            try {
                // The order matters: the session is constructed, its media context is initialized,
                // and then Start is called.
                echoTest = new EchoTest(CallServiceImpl.getIceServersConfig(),
                        BuildConfig.GROUP_CALLS_FACTORY.getServer(),
                        EchoTestActivity.this,
                        localRender,
                        remoteRender);
                echoTest.initializeMediaContext(EchoTestActivity.this, true, true);
                echoTest.Start();
            } catch (Exception ex) {
                Log.e("EchoTestActivity", ex.getMessage(), ex);
                if (echoTest != null) {
                    try {
                        echoTest.stop();
                    } catch (Exception e) {
                        Log.e("EchoTestActivity", e.getMessage(), e);
                    }
                    echoTest = null;
                }
                Toast.makeText(EchoTestActivity.this, "Could not start the echo test", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
