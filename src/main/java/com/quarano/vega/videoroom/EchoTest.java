/*
 * Runs an echo test against a Janus gateway. Start connects; on success the gateway callback
 * attaches the echo test plugin, and the plugin callback stores the handle and creates an offer,
 * which it sends with the audio and video flags. The plugin's reply carries the remote JSEP, and
 * the local and echoed streams are drawn into the two renderers on the UI thread.
 * initializeMediaContext is meant to run before Start, because the offer reads the audio and video
 * fields it sets; until then both are false. stop hangs up the handle, if there is one, and
 * destroys the gateway session.
 */
package com.quarano.vega.videoroom;

import android.app.Activity;
import android.content.Context;

import com.quarano.vega.utils.logging.Log;

import computician.janusclientapi.DummyPluginHandleSendMessageCallbacks;
import computician.janusclientapi.IJanusGatewayCallbacks;
import computician.janusclientapi.IJanusPluginCallbacks;
import computician.janusclientapi.IPluginHandleWebRTCCallbacks;
import computician.janusclientapi.JanusMediaConstraints;
import computician.janusclientapi.JanusPluginHandle;
import computician.janusclientapi.JanusServer;
import computician.janusclientapi.JanusSupportedPluginPackages;
import computician.janusclientapi.PluginHandleWebRTCCallbacks;

import java.util.List;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

/**
 * Janus echo test: the own audio and video go to the gateway's echotest plugin, which sends them
 * back. The local stream is shown in localRender and the echoed one in remoteRender.
 */
public class EchoTest {

    public static final String TAG = "EchoTest";

    private final List<PeerConnection.IceServer> iceServers;
    private final String serverUri;
    private final Activity activity;
    private final SurfaceViewRenderer localRender;
    private final SurfaceViewRenderer remoteRender;
    private final JanusServer janusServer;
    /**
     * Set once the plugin is attached and cleared by stop; while it is null, switchCamera and stop
     * skip it.
     */
    private JanusPluginHandle handle;
    private boolean audio;
    private boolean video;

    public EchoTest(List<PeerConnection.IceServer> iceServers, String serverUri, Activity activity,
                    SurfaceViewRenderer localRender, SurfaceViewRenderer remoteRender) {
        this.iceServers = iceServers;
        this.serverUri = serverUri;
        this.activity = activity;
        this.localRender = localRender;
        this.remoteRender = remoteRender;
        // The server is built with the gateway callbacks here, but connect is only called from
        // Start.
        this.janusServer = new JanusServer(new GatewayCallbacks());
    }

    /**
     * Sets which media are sent to the plugin and prepares the media of the Janus client.
     */
    public void initializeMediaContext(Context context, boolean audio, boolean video) {
        // Stored before the media context is prepared; the offer built later reads them in
        // getMedia and in the message body.
        this.audio = audio;
        this.video = video;
        janusServer.initializeMediaContext(context);
    }

    public void Start() {
        janusServer.connect();
    }

    public void stop() {
        if (handle != null) {
            // The handle is hung up and cleared before the gateway is destroyed, so a later
            // switchCamera or a second stop finds no handle.
            handle.hangUp();
            handle = null;
        }
        janusServer.destroy();
    }

    public void switchCamera() {
        if (handle != null) {
            handle.switchCamera();
        }
    }

    /**
     * Shows the first video track of the stream in the renderer, on the UI thread.
     */
    private void render(final MediaStream stream, final EglBase eglBase, final SurfaceViewRenderer renderer) {
        // An audio-only stream leaves the renderer untouched.
        if (stream.videoTracks.isEmpty()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes no shared EGL context when the callback gives no EglBase.
                renderer.init(eglBase != null ? eglBase.getEglBaseContext() : null, null);
                // Only the first video track is drawn; any further tracks are ignored.
                stream.videoTracks.get(0).addSink(renderer);
            }
        });
    }

    private class GatewayCallbacks implements IJanusGatewayCallbacks {
        @Override
        public void onSuccess() {
            // Attaching waits for the gateway session to be up, so the plugin handle belongs to
            // the session that connect just opened.
            janusServer.Attach(new EchoPluginCallbacks());
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public String getServerUri() {
            return serverUri;
        }

        @Override
        public List<PeerConnection.IceServer> getIceServers() {
            return iceServers;
        }

        @Override
        public Boolean getIpv6Support() {
            return false;
        }

        @Override
        public Integer getMaxPollEvents() {
            return 0;
        }

        @Override
        public void onCallbackError(JSONObject error) {
            Log.e(TAG, error.toString());
        }

        @Override
        public void onCallbackError(Exception error) {
            Log.e(TAG, error.getMessage(), error);
        }
    }

    private class EchoPluginCallbacks implements IJanusPluginCallbacks {
        /**
         * Creates the offer and sends it with the media flags to the plugin.
         */
        @Override
        public void success(JanusPluginHandle pluginHandle) {
            // Stored before createOffer so that onSuccess, onMessage and stop can all reach the
            // handle.
            handle = pluginHandle;
            handle.createOffer(new IPluginHandleWebRTCCallbacks() {
                @Override
                public void onSuccess(JSONObject jsep) {
                    try {
                        JSONObject message = new JSONObject();
                        // The flags tell the plugin which media to echo. For audio=true and
                        // video=false the body is
                        // {"message":{"audio":true,"video":false},"jsep":{offer}}. A JSON failure
                        // is logged, and then no message is sent.
                        message.put("audio", audio);
                        message.put("video", video);
                        JSONObject body = new JSONObject();
                        body.put("message", message);
                        body.put("jsep", jsep);
                        handle.sendMessage(new DummyPluginHandleSendMessageCallbacks(body));
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }

                @Override
                public JSONObject getJsep() {
                    // There is no remote JSEP yet while offering.
                    return null;
                }

                @Override
                public JanusMediaConstraints getMedia() {
                    // Audio is both sent and received when enabled, while video is only marked for
                    // receiving here. With video off, the video constraint is removed. For
                    // audio=true and video=false this gives send and receive audio, no video
                    // receive, and a null video entry.
                    JanusMediaConstraints constraints = new JanusMediaConstraints();
                    constraints.setSendAudio(audio);
                    constraints.setRecvAudio(audio);
                    constraints.setRecvVideo(video);
                    if (!video) {
                        constraints.setVideo(null);
                    }
                    return constraints;
                }

                @Override
                public Boolean getTrickle() {
                    // Trickle is on, so candidates go out as they are found instead of after
                    // gathering finishes.
                    return true;
                }

                @Override
                public void onCallbackError(Exception error) {
                    Log.e(TAG, error.getMessage(), error);
                }

                @Override
                public void onCallbackError(JSONObject error) {
                    Log.e(TAG, error.toString());
                }
            }, activity);
        }

        /**
         * The plugin's answer comes with its JSEP, which completes the connection.
         */
        @Override
        public void onMessage(JSONObject msg, JSONObject jsep) {
            // Events without a JSEP are ignored, and so is any event that arrives after stop has
            // cleared the handle.
            if (jsep != null && handle != null) {
                handle.handleRemoteJsep(new PluginHandleWebRTCCallbacks(null, jsep, false));
            }
        }

        @Override
        public void onLocalStream(MediaStream stream, EglBase eglBase) {
            render(stream, eglBase, localRender);
        }

        @Override
        public void onRemoteStream(MediaStream stream, EglBase eglBase) {
            render(stream, eglBase, remoteRender);
        }

        @Override
        public void onHangup() {
        }

        @Override
        public void onDetached() {
        }

        @Override
        public JanusSupportedPluginPackages getPlugin() {
            return JanusSupportedPluginPackages.JANUS_ECHO_TEST;
        }

        @Override
        public void onCallbackError(Exception error) {
            Log.e(TAG, error.getMessage(), error);
        }

        @Override
        public void onCallbackError(JSONObject error) {
            Log.e(TAG, error.toString());
        }
    }
}
