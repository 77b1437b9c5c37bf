// Stand-in for the web client (Vega Web in a browser tab), the other end of the phone's web-client link.
// It opens a stream on the server stand-in, shows its QR code text {aliceSessionId, key, salt}, reads the
// phone's qr-scanned (AES-256 with that key and salt, the TURN servers inside), sends its offer and ICE
// candidates, takes the phone's answer and candidates, opens the "rpc_channel" data channel and sends RPC
// packets over it, printing every packet the phone sends back. With the channel closed (the phone away) it keeps
// the packets and sends its offer again, which wakes a phone with no stream (the server's VEGAWebWakeup push).
// The org.webrtc stand-in links peers of one process only, so it runs inside the phone's process (tests, or the
// start command's `web` action).
package standin.web;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarano.vega.encryption.AES256Provider;
import com.quarano.vega.webclient.transport.stanzas.WebClientStanza;
import com.quarano.vega.xmpp.ConnectionFactoryImpl;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.Jid;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class WebSession implements PeerConnection.Observer {
    private final AbstractXMPPConnection stream;
    private final String key = UUID.randomUUID().toString();
    private final byte[] salt = new byte[16];
    private final AtomicInteger ids = new AtomicInteger();
    /** Every RPC packet the phone sent over the data channel, in order. */
    public final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private final PeerConnectionFactory factory;
    private volatile Jid phone;
    private volatile String sessionId;
    private volatile PeerConnection peer;
    private volatile DataChannel rpc;
    private volatile List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    private volatile JsonObject offered;
    /** RPC packets sent while the data channel was closed, sent once it opens again. */
    private final Queue<String> waiting = new ConcurrentLinkedQueue<>();

    /** Opens the browser's stream on the server stand-in. */
    public WebSession(Context context) throws Exception {
        new SecureRandom().nextBytes(salt);
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        stream = new ConnectionFactoryImpl(context).getAnonymousConnection();
        stream.registerIQRequestHandler(new AbstractIqRequestHandler("query", WebClientStanza.NAMESPACE, IQ.Type.set, IQRequestHandler.Mode.async) {
            @Override
            public IQ handleIQRequest(IQ iq) {
                try {
                    signal((WebClientStanza) iq);
                } catch (Exception e) {
                    System.out.println("web: " + e);
                }
                return IQ.createResultIQ(iq);
            }
        });
        System.out.println("web: QR code " + qr());
    }

    /** The text of the QR code the page shows. */
    public String qr() {
        JsonObject qr = new JsonObject();
        qr.addProperty("aliceSessionId", stream.getStreamId());
        qr.addProperty("key", key);
        qr.addProperty("salt", Base64.encodeToString(salt, Base64.NO_WRAP));
        return qr.toString();
    }

    private void signal(WebClientStanza iq) throws Exception {
        String payload = iq.getPayload() == null ? null
                : new String(AES256Provider.decode(key, salt, Base64.decode(iq.getPayload(), Base64.NO_WRAP)), StandardCharsets.UTF_8);
        System.out.println("web: <- " + iq.getTopic() + " " + (payload == null ? "" : payload));
        JsonObject json = payload == null ? null : JsonParser.parseString(payload).getAsJsonObject();
        switch (iq.getTopic()) {
            case WebClientStanza.TOPIC_QR_SCANNED:
                phone = iq.getFrom();
                List<PeerConnection.IceServer> servers = new ArrayList<>();
                for (JsonElement turn : json.getAsJsonArray("turnConfigs")) {
                    JsonObject t = turn.getAsJsonObject();
                    servers.add(PeerConnection.IceServer.builder(t.get("url").getAsString())
                            .setUsername(t.get("user").getAsString()).setPassword(t.get("credential").getAsString()).createIceServer());
                }
                iceServers = servers;
                offer();
                break;
            case WebClientStanza.TOPIC_OFFER_FETCH:
                phone = iq.getFrom();
                offer();
                break;
            case WebClientStanza.TOPIC_ANSWER:
                if (json.get("sessionId").getAsString().equals(sessionId)) {
                    peer.setRemoteDescription(new Sdp(), new SessionDescription(SessionDescription.Type.ANSWER, json.get("sdp").getAsString()));
                }
                break;
            case WebClientStanza.TOPIC_ICE_CANDIDATE:
                if (json.get("sessionId").getAsString().equals(sessionId)) {
                    IceCandidate candidate = new IceCandidate(json.get("sdpMid").getAsString(), json.get("sdpMLineIndex").getAsInt(), json.get("sdp").getAsString());
                    if ("remove".equals(json.get("action").getAsString())) {
                        peer.removeIceCandidates(new IceCandidate[]{candidate});
                    } else {
                        peer.addIceCandidate(candidate);
                    }
                }
                break;
            case WebClientStanza.TOPIC_LOGOUT: // the page shows a new QR code
                peer.close();
                break;
        }
    }

    /** A new peer connection with the RPC data channel, offered to the phone. */
    private void offer() {
        if (peer != null) {
            peer.close();
        }
        sessionId = UUID.randomUUID().toString();
        peer = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), new MediaConstraints(), this);
        rpc = peer.createDataChannel("rpc_channel", new DataChannel.Init());
        rpc.registerObserver(new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long previousAmount) {
            }

            @Override
            public void onStateChange() {
                System.out.println("web: rpc_channel " + rpc.state());
                for (String packet; rpc.state() == DataChannel.State.OPEN && (packet = waiting.poll()) != null; ) {
                    send(packet);
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                String text = StandardCharsets.UTF_8.decode(buffer.data).toString();
                System.out.println("web: <- " + text);
                received.add(JsonParser.parseString(text).getAsJsonObject());
            }
        });
        PeerConnection offering = peer;
        offering.createOffer(new Sdp() {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                offering.setLocalDescription(new Sdp() {
                    @Override
                    public void onSetSuccess() {
                        JsonObject sdp = new JsonObject();
                        sdp.addProperty("sdp", offering.getLocalDescription().description);
                        sdp.addProperty("sessionId", sessionId);
                        offered = sdp;
                        send(WebClientStanza.TOPIC_OFFER, sdp);
                    }
                }, offer);
            }
        }, new MediaConstraints());
    }

    private void send(String topic, JsonObject payload) {
        try {
            WebClientStanza stanza = new WebClientStanza();
            stanza.setType(IQ.Type.set);
            stanza.setTo(phone);
            stanza.setTopic(topic);
            stanza.setPayload(Base64.encodeToString(AES256Provider.encode(key, salt, payload.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
            System.out.println("web: -> " + topic);
            stream.sendStanza(stanza);
        } catch (Exception e) {
            System.out.println("web: " + e);
        }
    }

    /** Whether the RPC data channel to the phone is open. */
    public boolean connected() {
        return rpc != null && rpc.state() == DataChannel.State.OPEN;
    }

    /** Sends an RPC packet (values: a JSON object, or null) to the phone; returns its id. */
    public String rpc(String type, String namespace, String to, String values) {
        JsonObject packet = new JsonObject();
        String id = "web" + ids.incrementAndGet();
        packet.addProperty("id", id);
        packet.addProperty("type", type);
        packet.addProperty("namespace", namespace);
        packet.addProperty("to", to);
        packet.add("values", values == null ? new JsonObject() : JsonParser.parseString(values));
        packet.add("extensions", new JsonArray());
        System.out.println("web: -> " + packet);
        if (connected()) {
            send(packet.toString());
        } else { // the phone is away: the tab keeps the packet and sends its offer again, which wakes a phone with no stream (VEGAWebWakeup push)
            waiting.add(packet.toString());
            send(WebClientStanza.TOPIC_OFFER, offered);
        }
        return id;
    }

    private void send(String packet) {
        rpc.send(new DataChannel.Buffer(ByteBuffer.wrap(packet.getBytes(StandardCharsets.UTF_8)), false));
    }

    /** The phone's answer to the packet with this id, or null while there is none. */
    public JsonObject answer(String id) {
        for (JsonObject packet : received) {
            if (packet.has("id") && id.equals(packet.get("id").getAsString())) {
                return packet;
            }
        }
        return null;
    }

    /** The latest packet of this namespace the phone sent unasked (an event), or null. */
    public JsonObject event(String namespace) {
        JsonObject latest = null;
        for (JsonObject packet : received) {
            if (!packet.has("id") && namespace.equals(packet.get("namespace").getAsString())) {
                latest = packet;
            }
        }
        return latest;
    }

    /** The tab closes. */
    public void close() {
        if (peer != null) {
            peer.close();
        }
        stream.disconnect();
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        JsonObject payload = new JsonObject();
        payload.addProperty("action", "add");
        payload.addProperty("sdp", candidate.sdp);
        payload.addProperty("sdpMid", candidate.sdpMid);
        payload.addProperty("sdpMLineIndex", candidate.sdpMLineIndex);
        payload.addProperty("sessionId", sessionId);
        send(WebClientStanza.TOPIC_ICE_CANDIDATE, payload);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        System.out.println("web: ice " + newState);
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }

    private static class Sdp implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            System.out.println("web: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            System.out.println("web: " + error);
        }
    }
}
