// Stand-in for the Janus Android client API (computician.janusclientapi), which is not served: a handle of a
// plugin attached on the gateway. Its messages go to the gateway over REST; its offers and answers are made
// by a peer connection of the org.webrtc stand-in, with the media the callbacks ask for (the JSEP carries the
// candidates, so nothing is trickled).
package computician.janusclientapi;

import android.content.Context;

import computician.janusclientapi.webrtc.IceConnectionChangeListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public class JanusPluginHandle {

    private final EglBase eglBase = EglBase.create();
    private final JanusServer server;
    private final String uri;
    final IJanusPluginCallbacks callbacks;
    private volatile IceConnectionChangeListener iceConnectionChangeListener;
    private PeerConnection peerConnection;
    private MediaStream localStream;
    private VideoTrack videoTrack;

    JanusPluginHandle(JanusServer server, String uri, IJanusPluginCallbacks callbacks) {
        this.server = server;
        this.uri = uri;
        this.callbacks = callbacks;
    }

    public EglBase getEglBase() {
        return eglBase;
    }

    public void setIceConnectionChangeListener(IceConnectionChangeListener listener) {
        iceConnectionChangeListener = listener;
    }

    /**
     * Sends the callbacks' message ({"message": body[, "jsep": jsep]}) to the plugin: a synchronous reply
     * goes to onSuccessSynchronous, an acknowledgement to onSuccesAsynchronous (the reply follows as an event).
     */
    public void sendMessage(AbstractPluginHandleSendMessageCallbacks callbacks) {
        server.run(() -> {
            JSONObject message = callbacks.getMessage();
            JSONObject request = JanusServer.request("message").put("body", message.getJSONObject("message"));
            if (message.has("jsep")) {
                request.put("jsep", message.getJSONObject("jsep"));
            }
            JSONObject reply = JanusServer.post(uri, request);
            if ("success".equals(reply.optString("janus"))) {
                callbacks.onSuccessSynchronous(reply.getJSONObject("plugindata").getJSONObject("data"));
            } else if ("ack".equals(reply.optString("janus"))) {
                callbacks.onSuccesAsynchronous();
            } else {
                callbacks.onCallbackError(reply.optJSONObject("error") != null ? reply.getJSONObject("error") : reply);
            }
        }, callbacks::onCallbackError);
    }

    /** Makes an offer with the local media of the constraints and hands it, as JSEP, to onSuccess. */
    public void createOffer(IPluginHandleWebRTCCallbacks callbacks, Context context) {
        server.run(() -> {
            PeerConnection connection = connection(callbacks.getMedia());
            connection.createOffer(new Sdp(callbacks) {
                @Override
                public void onCreateSuccess(SessionDescription offer) {
                    connection.setLocalDescription(new Sdp(callbacks) {
                        @Override
                        public void onSetSuccess() {
                            succeed(callbacks, connection);
                        }
                    }, offer);
                }
            }, new MediaConstraints());
        }, callbacks::onCallbackError);
    }

    /** Applies the callbacks' remote offer and hands the answer, as JSEP, to onSuccess. */
    public void createAnswer(IPluginHandleWebRTCCallbacks callbacks, Context context) {
        server.run(() -> {
            PeerConnection connection = connection(callbacks.getMedia());
            connection.setRemoteDescription(new Sdp(callbacks) {
                @Override
                public void onSetSuccess() {
                    connection.createAnswer(new Sdp(callbacks) {
                        @Override
                        public void onCreateSuccess(SessionDescription answer) {
                            connection.setLocalDescription(new Sdp(callbacks) {
                                @Override
                                public void onSetSuccess() {
                                    succeed(callbacks, connection);
                                }
                            }, answer);
                        }
                    }, new MediaConstraints());
                }
            }, description(callbacks.getJsep()));
        }, callbacks::onCallbackError);
    }

    /** Applies the remote answer to the offer made before. */
    public void handleRemoteJsep(IPluginHandleWebRTCCallbacks callbacks) {
        server.run(() -> {
            PeerConnection connection;
            synchronized (this) {
                connection = peerConnection;
            }
            if (connection == null) {
                throw new IOException("No offer was made on this handle.");
            }
            connection.setRemoteDescription(new Sdp(callbacks) {
                @Override
                public void onSetSuccess() {
                    callbacks.onSuccess(callbacks.getJsep());
                }
            }, description(callbacks.getJsep()));
        }, callbacks::onCallbackError);
    }

    /** Whether the own video is sent. */
    public synchronized boolean isCaptureInProgress() {
        return videoTrack != null && videoTrack.enabled();
    }

    public synchronized void toogleMuteVideo() {
        if (videoTrack != null) {
            videoTrack.setEnabled(!videoTrack.enabled());
        }
    }

    /** The stand-in's cameras are blank, so either one sends the same. */
    public void switchCamera() {
    }

    /** Closes the peer connection, and has the gateway close its end. */
    public void hangUp() {
        close();
        server.run(() -> JanusServer.post(uri, JanusServer.request("hangup")), error -> { });
    }

    synchronized void close() {
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        localStream = null;
        videoTrack = null;
    }

    /** The handle's peer connection, made with the local stream the constraints ask for on first use. */
    private synchronized PeerConnection connection(JanusMediaConstraints media) {
        if (peerConnection != null) {
            return peerConnection;
        }
        if (server.factory == null) {
            server.initializeMediaContext(null);
        }
        PeerConnectionFactory factory = server.factory;
        peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(server.gatewayCallbacks.getIceServers()),
                new MediaConstraints(), new Observer());
        if (media != null && (media.getSendAudio() || media.getVideo() != null)) {
            localStream = factory.createLocalMediaStream("janus" + uri.hashCode());
            if (media.getSendAudio()) {
                localStream.addTrack(factory.createAudioTrack("janus_audio", factory.createAudioSource(new MediaConstraints())));
            }
            if (media.getVideo() != null) {
                videoTrack = factory.createVideoTrack("janus_video", factory.createVideoSource(false));
                localStream.addTrack(videoTrack);
            }
            peerConnection.addStream(localStream);
            callbacks.onLocalStream(localStream, eglBase);
        }
        return peerConnection;
    }

    private void succeed(IPluginHandleWebRTCCallbacks callbacks, PeerConnection connection) {
        try {
            SessionDescription local = connection.getLocalDescription();
            callbacks.onSuccess(new JSONObject().put("type", local.type.name().toLowerCase()).put("sdp", local.description));
        } catch (JSONException e) {
            callbacks.onCallbackError(e);
        }
    }

    private static SessionDescription description(JSONObject jsep) throws JSONException {
        return new SessionDescription("answer".equals(jsep.getString("type")) ? SessionDescription.Type.ANSWER
                : SessionDescription.Type.OFFER, jsep.getString("sdp"));
    }

    /** Reports a failed step of the offer or answer to the callbacks. */
    private static class Sdp implements SdpObserver {
        private final IPluginHandleWebRTCCallbacks callbacks;

        Sdp(IPluginHandleWebRTCCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void onCreateSuccess(SessionDescription description) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            callbacks.onCallbackError(new IOException(error));
        }

        @Override
        public void onSetFailure(String error) {
            callbacks.onCallbackError(new IOException(error));
        }
    }

    /** Hands the ICE state to the listener and the remote stream to the plugin callbacks. */
    private class Observer implements PeerConnection.Observer {
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            IceConnectionChangeListener listener = iceConnectionChangeListener;
            if (listener != null) {
                listener.onIceConnectionChange(newState);
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            callbacks.onRemoteStream(stream, eglBase);
        }

        @Override public void onSignalingChange(PeerConnection.SignalingState newState) { }
        @Override public void onIceConnectionReceivingChange(boolean receiving) { }
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState newState) { }
        @Override public void onIceCandidate(IceCandidate candidate) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
        @Override public void onRemoveStream(MediaStream stream) { }
        @Override public void onDataChannel(DataChannel dataChannel) { }
        @Override public void onRenegotiationNeeded() { }
    }
}
