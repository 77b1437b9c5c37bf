// Stands in for the Janus WebRTC gateway (janus-gateway, a media server this machine can't have) that the app's
// Janus group calls and echo test talk to: its REST interface (POST /janus creates a session; POST
// /janus/<session> attaches a plugin handle or destroys the session; POST /janus/<session>/<handle> sends a
// plugin message, hangup or detach; a long-poll GET /janus/<session> waits for the session's next event), with
// the two plugins the app uses. janus.plugin.videoroom: create and destroy rooms (pin, secret), join as
// publisher (joined, with the publishers list), configure with an offer (the answer comes back; the others in
// the room hear of the new publisher), join as listener of a feed (attached, with an offer), start with the
// answer, leave (leaving to the others); destroyed to everyone left in a destroyed room. janus.plugin.echotest:
// an offer gets an answer that sends the same kinds of media back. Offers and answers are made with the
// org.webrtc stand-in; no media flows. Main starts it on vega.host, port vega.janus.port (default 8088). It prints a line
// for each room created or destroyed, feed published or subscribed to, and echo test connected.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Serves the gateway's HTTP protocol from one /janus context. exchange reads the session and
 * handle ids from the path, answers a GET by waiting on the session's event queue, and routes a
 * POST, under the lock on this object, to session creation, session requests or handle requests.
 * Results that come later reach the client through Handle.event, which wraps plugin data, and any
 * SDP, into an event on the owning session's queue; the peer connection's negotiation callbacks
 * queue the answer or offer the same way. Rooms track publishers by feed id along with their
 * listeners, and leave, close and destroy keep these links and each handle's connection in step.
 */
public final class Janus {
    static final String VIDEOROOM = "janus.plugin.videoroom";
    static final String ECHOTEST = "janus.plugin.echotest";
    private static volatile Janus running;

    private final class Session {
        final long id = newId();
        final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
        final Map<Long, Handle> handles = new ConcurrentHashMap<>();
    }

    private final class Handle {
        final long id = newId();
        final Session session;
        final String plugin;
        PeerConnection connection;
        volatile boolean connected;
        // the video room: the room joined, as publisher (feed id, display, the media published) or as listener of a feed
        Room room;
        long feed;
        String display;
        boolean published, audio, video;
        Handle listened;

        Handle(Session session, String plugin) {
            this.session = session;
            this.plugin = plugin;
        }

        /** Queues an event of the plugin for the session's long poll. */
        void event(JSONObject data, JSONObject jsep) {
            try {
                JSONObject event = new JSONObject().put("janus", "event").put("session_id", session.id).put("sender", id)
                        .put("plugindata", new JSONObject().put("plugin", plugin).put("data", data));
                if (jsep != null) {
                    event.put("jsep", jsep);
                }
                session.events.add(event);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Room {
        final long id;
        final String description, secret, pin;
        /** The publishers in the room, by feed id. */
        final Map<Long, Handle> publishers = new LinkedHashMap<>();
        final List<Handle> listeners = new ArrayList<>();

        Room(long id, String description, String secret, String pin) {
            this.id = id;
            this.description = description;
            this.secret = secret;
            this.pin = pin;
        }
    }

    private final HttpServer http;
    private final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private final Map<Long, Room> rooms = new ConcurrentHashMap<>();
    private final PeerConnectionFactory factory;

    Janus(String host, int port) throws IOException {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(null).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/janus", this::exchange);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "janus-standin");
            thread.setDaemon(true);
            return thread;
        }));
    }

    void start() {
        http.start();
        running = this;
    }

    void stop() {
        running = null;
        http.stop(0);
    }

    /** The rooms on the gateway, for tests and the start command: room id -> the displays of its publishers. */
    public static synchronized Map<Long, List<String>> rooms() {
        Map<Long, List<String>> rooms = new LinkedHashMap<>();
        Janus janus = running;
        if (janus != null) {
            synchronized (janus) {
                janus.rooms.values().forEach(room -> rooms.put(room.id, room.publishers.values().stream().map(h -> h.display).toList()));
            }
        }
        return rooms;
    }

    /**
     * The peer connections of the gateway that are connected, for tests: "publisher DISPLAY", "listener DISPLAY"
     * (of the feed listened to) or "echotest".
     */
    public static List<String> connected() {
        List<String> connected = new ArrayList<>();
        Janus janus = running;
        if (janus != null) {
            synchronized (janus) {
                for (Session session : janus.sessions.values()) {
                    for (Handle handle : session.handles.values()) {
                        if (handle.connected) {
                            connected.add(handle.plugin.equals(ECHOTEST) ? "echotest"
                                    : handle.listened != null ? "listener " + handle.listened.display : "publisher " + handle.display);
                        }
                    }
                }
            }
        }
        return connected;
    }

    private static long newId() {
        return ThreadLocalRandom.current().nextLong(1, 1L << 53);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/janus/?", "").split("/");
            // A path such as /janus/info makes Long.parseLong throw, so it gets error 454 here,
            // whereas Janus answers an info request with the server's details.
            Session session = path[0].isEmpty() ? null : sessions.get(Long.parseLong(path[0]));
            if (!path[0].isEmpty() && session == null) {
                reply = error(null, 458, "No such session " + path[0]);
            } else if (exchange.getRequestMethod().equals("GET")) {
                reply = session == null ? error(null, 453, "Unknown request") : poll(session);
            } else {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Handle handle = path.length > 1 ? session.handles.get(Long.parseLong(path[1])) : null;
                if (path.length > 1 && handle == null) {
                    reply = error(request, 459, "No such handle " + path[1]);
                } else {
                    synchronized (this) {
                        reply = handle != null ? handleRequest(handle, request) : session != null ? sessionRequest(session, request) : create(request);
                    }
                }
            }
        } catch (Exception e) {
            reply = error(null, 454, e.toString());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject poll(Session session) throws Exception {
        JSONObject event = session.events.poll(30, TimeUnit.SECONDS);
        return event != null ? event : new JSONObject().put("janus", "keepalive");
    }

    private JSONObject create(JSONObject request) throws JSONException {
        if (!"create".equals(request.optString("janus"))) {
            return error(request, 453, "Unknown request '" + request.optString("janus") + "'");
        }
        Session session = new Session();
        sessions.put(session.id, session);
        return reply(request, "success").put("data", new JSONObject().put("id", session.id));
    }

    private JSONObject sessionRequest(Session session, JSONObject request) throws JSONException {
        switch (request.optString("janus")) {
            case "attach":
                String plugin = request.optString("plugin");
                if (!plugin.equals(VIDEOROOM) && !plugin.equals(ECHOTEST)) {
                    return error(request, 460, "No such plugin '" + plugin + "'");
                }
                Handle handle = new Handle(session, plugin);
                session.handles.put(handle.id, handle);
                return reply(request, "success").put("data", new JSONObject().put("id", handle.id));
            case "destroy":
                sessions.remove(session.id);
                for (Handle h : session.handles.values()) {
                    leave(h);
                }
                session.events.add(new JSONObject().put("janus", "keepalive")); // ends a waiting poll
                return reply(request, "success");
            // This is only acknowledged, and sessions here never expire, whereas Janus destroys a
            // session and its handles when no request arrives within its session timeout.
            case "keepalive":
                return reply(request, "ack");
            default:
                return error(request, 453, "Unknown request '" + request.optString("janus") + "'");
        }
    }

    private JSONObject handleRequest(Handle handle, JSONObject request) throws JSONException {
        switch (request.optString("janus")) {
            case "message":
                JSONObject body = request.getJSONObject("body");
                JSONObject jsep = request.optJSONObject("jsep");
                JSONObject data = handle.plugin.equals(ECHOTEST) ? echo(handle, jsep) : videoroom(handle, body, jsep);
                return data != null ? reply(request, "success").put("sender", handle.id)
                        .put("plugindata", new JSONObject().put("plugin", handle.plugin).put("data", data)) : reply(request, "ack");
            case "hangup":
                close(handle);
                return reply(request, "success");
            case "detach":
                leave(handle);
                handle.session.handles.remove(handle.id);
                return reply(request, "success");
            // A trickle request falls here and gets error 453, where Janus would accept the
            // trickled ICE candidate on the handle.
            default:
                return error(request, 453, "Unknown request '" + request.optString("janus") + "'");
        }
    }

    /** The echo test: an offer is answered with the same kinds of media sent back. */
    private JSONObject echo(Handle handle, JSONObject jsep) throws JSONException {
        if (jsep == null) {
            handle.event(json("echotest", "event", "result", "ok"), null);
            return null;
        }
        answer(handle, jsep, true, answer -> handle.event(json("echotest", "event", "result", "ok"), answer));
        return null;
    }

    /** A request of the video room plugin: the synchronous reply's data, or null when the reply follows as an event. */
    private JSONObject videoroom(Handle handle, JSONObject body, JSONObject jsep) throws JSONException {
        String request = body.optString("request");
        Room room = body.has("room") ? rooms.get(body.getLong("room")) : handle.room;
        switch (request) {
            case "create": {
                long id = body.optLong("room", newId());
                if (rooms.containsKey(id)) {
                    return roomError(427, "Room " + id + " already exists");
                }
                rooms.put(id, new Room(id, body.optString("description"), body.optString("secret", null), body.optString("pin", null)));
                Main.log("janus: room " + id + " created");
                return new JSONObject().put("videoroom", "created").put("room", id).put("permanent", false);
            }
            case "destroy": {
                if (room == null) {
                    return roomError(426, "No such room");
                }
                if (room.secret != null && !room.secret.equals(body.optString("secret"))) {
                    return roomError(433, "Unauthorized (wrong secret)");
                }
                rooms.remove(room.id);
                Main.log("janus: room " + room.id + " destroyed");
                List<Handle> inRoom = new ArrayList<>(room.publishers.values());
                inRoom.addAll(room.listeners);
                for (Handle h : inRoom) {
                    h.room = null;
                    if (h != handle) {
                        h.event(new JSONObject().put("videoroom", "destroyed").put("room", room.id), null);
                    }
                }
                return new JSONObject().put("videoroom", "destroyed").put("room", room.id);
            }
            case "join": {
                if (room == null) {
                    handle.event(roomError(426, "No such room"), null);
                } else if (room.pin != null && !room.pin.equals(body.optString("pin"))) {
                    handle.event(roomError(433, "Unauthorized (wrong pin)"), null);
                } else if ("publisher".equals(body.optString("ptype"))) {
                    handle.room = room;
                    handle.feed = newId();
                    handle.display = body.optString("display", null);
                    JSONArray publishers = publishers(room, null);
                    room.publishers.put(handle.feed, handle);
                    handle.event(json("videoroom", "joined", "room", room.id, "description", room.description, "id", handle.feed,
                            "private_id", newId(), "publishers", publishers), null);
                } else {
                    Handle feed = room.publishers.get(body.optLong("feed"));
                    if (feed == null || !feed.published) {
                        handle.event(roomError(428, "No such feed (" + body.optLong("feed") + ")"), null);
                        return null;
                    }
                    handle.room = room;
                    handle.listened = feed;
                    room.listeners.add(handle);
                    Main.log("janus: a listener subscribes to " + feed.display + " in room " + room.id);
                    offer(handle, feed, offer -> handle.event(json("videoroom", "attached", "room", room.id, "id", feed.feed,
                            "display", feed.display), offer));
                }
                return null;
            }
            case "configure": {
                if (handle.room == null || handle.listened != null) {
                    handle.event(roomError(424, "Can't configure (not a publisher in a room)"), null);
                } else if (jsep == null) {
                    handle.event(json("videoroom", "event", "room", handle.room.id, "configured", "ok"), null);
                } else {
                    handle.audio = jsep.optString("sdp").contains("\nm=audio");
                    handle.video = jsep.optString("sdp").contains("\nm=video");
                    Room joined = handle.room;
                    answer(handle, jsep, false, answer -> {
                        synchronized (this) {
                            handle.event(json("videoroom", "event", "room", joined.id, "configured", "ok"), answer);
                            if (!handle.published && handle.room == joined) {
                                handle.published = true;
                                Main.log("janus: " + handle.display + " publishes in room " + joined.id + (handle.audio ? " audio" : "") + (handle.video ? " video" : ""));
                                JSONArray publisher = new JSONArray().put(json("id", handle.feed, "display", handle.display));
                                for (Handle other : joined.publishers.values()) {
                                    if (other != handle) {
                                        other.event(json("videoroom", "event", "room", joined.id, "publishers", publisher), null);
                                    }
                                }
                            }
                        }
                    });
                }
                return null;
            }
            case "start": {
                if (handle.connection == null || jsep == null) {
                    handle.event(roomError(429, "Missing answer (JSEP)"), null);
                } else {
                    handle.connection.setRemoteDescription(new Sdp(() -> { }), new SessionDescription(SessionDescription.Type.ANSWER, jsep.getString("sdp")));
                    handle.event(json("videoroom", "event", "room", handle.room != null ? handle.room.id : 0, "started", "ok"), null);
                }
                return null;
            }
            case "leave": {
                boolean publisher = handle.listened == null;
                leave(handle);
                handle.event(json("videoroom", "event", publisher ? "leaving" : "left", "ok"), null);
                return null;
            }
            // Requests such as list, exists or listparticipants, which the Janus video room plugin
            // answers, get error 423 here.
            default:
                return roomError(423, "Unknown request '" + request + "'");
        }
    }

    /** The handle leaves its room; the other publishers hear it. */
    private void leave(Handle handle) {
        close(handle);
        Room room = handle.room;
        handle.room = null;
        if (room == null) {
            return;
        }
        room.listeners.remove(handle);
        if (room.publishers.remove(handle.feed) == handle) {
            for (Handle other : room.publishers.values()) {
                other.event(json("videoroom", "event", "room", room.id, "leaving", handle.feed), null);
            }
        }
    }

    private void close(Handle handle) {
        if (handle.connection != null) {
            handle.connection.dispose();
            handle.connection = null;
        }
        handle.connected = false;
    }

    /** Answers the offer on a new peer connection of the handle; echo sends the offered kinds of media back. */
    private void answer(Handle handle, JSONObject jsep, boolean echo, Consumer<JSONObject> then) throws JSONException {
        close(handle);
        PeerConnection connection = connection(handle);
        String sdp = jsep.getString("sdp");
        if (echo) {
            connection.addStream(stream(handle, sdp.contains("\nm=audio"), sdp.contains("\nm=video")));
        }
        connection.setRemoteDescription(new Sdp(() -> connection.createAnswer(new Sdp(null) {
            @Override
            public void onCreateSuccess(SessionDescription answer) {
                connection.setLocalDescription(new Sdp(() -> then.accept(jsep(connection))), answer);
            }
        }, new MediaConstraints())), new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    /** Offers the feed's kinds of media on a new peer connection of the listener's handle. */
    private void offer(Handle handle, Handle feed, Consumer<JSONObject> then) {
        close(handle);
        PeerConnection connection = connection(handle);
        connection.addStream(stream(feed, feed.audio, feed.video));
        connection.createOffer(new Sdp(null) {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                connection.setLocalDescription(new Sdp(() -> then.accept(jsep(connection))), offer);
            }
        }, new MediaConstraints());
    }

    private MediaStream stream(Handle handle, boolean audio, boolean video) {
        MediaStream stream = factory.createLocalMediaStream("janus" + handle.id);
        if (audio) {
            stream.addTrack(factory.createAudioTrack("janus" + handle.id + "a0", factory.createAudioSource(new MediaConstraints())));
        }
        if (video) {
            stream.addTrack(factory.createVideoTrack("janus" + handle.id + "v0", factory.createVideoSource(false)));
        }
        return stream;
    }

    private PeerConnection connection(Handle handle) {
        handle.connection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), new MediaConstraints(),
                new PeerConnection.Observer() {
                    // An ICE state change only sets the flag and logs here; Janus would also queue
                    // a webrtcup event when the connection comes up and a hangup event when it
                    // ends, and neither is queued by this code.
                    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                        handle.connected = state == PeerConnection.IceConnectionState.CONNECTED;
                        if (handle.connected && handle.plugin.equals(ECHOTEST)) {
                            Main.log("janus: echo test connected");
                        }
                    }
                    @Override public void onSignalingChange(PeerConnection.SignalingState state) { }
                    @Override public void onIceConnectionReceivingChange(boolean receiving) { }
                    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { }
                    @Override public void onIceCandidate(IceCandidate candidate) { }
                    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
                    @Override public void onAddStream(MediaStream stream) { }
                    @Override public void onRemoveStream(MediaStream stream) { }
                    @Override public void onDataChannel(DataChannel channel) { }
                    @Override public void onRenegotiationNeeded() { }
                });
        return handle.connection;
    }

    private JSONObject jsep(PeerConnection connection) {
        try {
            SessionDescription local = connection.getLocalDescription();
            return new JSONObject().put("type", local.type.name().toLowerCase()).put("sdp", local.description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONArray publishers(Room room, Handle except) throws JSONException {
        JSONArray publishers = new JSONArray();
        for (Handle publisher : room.publishers.values()) {
            if (publisher != except && publisher.published) {
                publishers.put(new JSONObject().put("id", publisher.feed).put("display", publisher.display));
            }
        }
        return publishers;
    }

    /** A JSON object of these keys and values. */
    private static JSONObject json(Object... keysAndValues) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject roomError(int code, String reason) throws JSONException {
        return new JSONObject().put("videoroom", "event").put("error_code", code).put("error", reason);
    }

    private static JSONObject reply(JSONObject request, String janus) throws JSONException {
        return new JSONObject().put("janus", janus).put("transaction", request.opt("transaction"));
    }

    private static JSONObject error(JSONObject request, int code, String reason) {
        try {
            return new JSONObject().put("janus", "error").put("transaction", request != null ? request.opt("transaction") : null)
                    .put("error", new JSONObject().put("code", code).put("reason", reason));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An SDP observer that runs the next step on success. */
    private static class Sdp implements SdpObserver {
        private final Runnable next;

        Sdp(Runnable next) {
            this.next = next;
        }

        @Override public void onCreateSuccess(SessionDescription description) { }
        @Override public void onSetSuccess() {
            if (next != null) {
                next.run();
            }
        }
        @Override public void onCreateFailure(String error) {
            Main.log("janus: " + error);
        }
        @Override public void onSetFailure(String error) {
            Main.log("janus: " + error);
        }
    }
}
