// Stand-in for the Janus Android client API (computician.janusclientapi), which is not served. It talks to a
// Janus gateway over the gateway's REST interface at the server URI (e.g. http://host:8088/janus): it creates a
// session, attaches plugin handles, sends their messages and hands the events of a long poll to the handles'
// callbacks. Requests and callbacks of a session run in order on one thread of its own.
package computician.janusclientapi;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnectionFactory;

public class JanusServer {

    /** A request that may fail with an exception, run on the session's thread. */
    interface Request {
        void run() throws Exception;
    }

    final IJanusGatewayCallbacks gatewayCallbacks;
    private final Map<Long, JanusPluginHandle> handles = new ConcurrentHashMap<>();
    private volatile ExecutorService worker;
    /** The URI of the session on the gateway; null while not connected. */
    private volatile String sessionUri;
    PeerConnectionFactory factory;

    public JanusServer(IJanusGatewayCallbacks gatewayCallbacks) {
        this.gatewayCallbacks = gatewayCallbacks;
    }

    public boolean isConnected() {
        return sessionUri != null;
    }

    /** Prepares the WebRTC engine the handles make their peer connections with. */
    public void initializeMediaContext(Context context) {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    /** Creates a session on the gateway, starts its long poll and reports success or the error. */
    public void connect() {
        ExecutorService session = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "JanusServer");
            thread.setDaemon(true);
            return thread;
        });
        worker = session;
        run(() -> {
            JSONObject reply = post(gatewayCallbacks.getServerUri(), request("create"));
            if (!"success".equals(reply.optString("janus"))) {
                gatewayCallbacks.onCallbackError(reply.optJSONObject("error") != null ? reply.getJSONObject("error") : reply);
                return;
            }
            String uri = gatewayCallbacks.getServerUri() + "/" + reply.getJSONObject("data").getLong("id");
            sessionUri = uri;
            Thread poll = new Thread(() -> poll(uri, session), "JanusServer-poll");
            poll.setDaemon(true);
            poll.start();
            gatewayCallbacks.onSuccess();
        }, gatewayCallbacks::onCallbackError);
    }

    /** Attaches a handle of the callbacks' plugin; its callbacks get the handle on success. */
    public void Attach(IJanusPluginCallbacks callbacks) {
        String uri = sessionUri;
        if (uri == null) {
            callbacks.onCallbackError(new IOException("Not connected to the Janus server."));
            return;
        }
        run(() -> {
            JSONObject attach = request("attach").put("plugin", callbacks.getPlugin() == JanusSupportedPluginPackages.JANUS_ECHO_TEST
                    ? "janus.plugin.echotest" : "janus.plugin.videoroom");
            JSONObject reply = post(uri, attach);
            if (!"success".equals(reply.optString("janus"))) {
                callbacks.onCallbackError(reply.optJSONObject("error") != null ? reply.getJSONObject("error") : reply);
                return;
            }
            long id = reply.getJSONObject("data").getLong("id");
            JanusPluginHandle handle = new JanusPluginHandle(this, uri + "/" + id, callbacks);
            handles.put(id, handle);
            callbacks.success(handle);
        }, callbacks::onCallbackError);
    }

    /** Closes the handles' peer connections and destroys the session on the gateway. */
    public void destroy() {
        String uri = sessionUri;
        sessionUri = null;
        for (JanusPluginHandle handle : handles.values()) {
            handle.close();
        }
        handles.clear();
        ExecutorService session = worker;
        if (uri != null && session != null) {
            run(() -> post(uri, request("destroy")), error -> { });
            session.shutdown();
        }
        gatewayCallbacks.onDestroy();
    }

    /** Runs the request on the session's thread; a failure goes to onError. */
    void run(Request request, Consumer<Exception> onError) {
        ExecutorService session = worker;
        Runnable task = () -> {
            try {
                request.run();
            } catch (Exception e) {
                onError.accept(e);
            }
        };
        if (session == null || session.isShutdown()) {
            onError.accept(new IOException("Not connected to the Janus server."));
        } else {
            session.execute(task);
        }
    }

    /** Waits for the session's events and hands each to its handle, until the session ends. */
    private void poll(String uri, ExecutorService session) {
        while (uri.equals(sessionUri)) {
            try {
                JSONObject event = send(uri + "?maxev=1", null);
                if ("error".equals(event.optString("janus"))) {
                    throw new IOException("The Janus session ended: " + event.optJSONObject("error"));
                } else if ("event".equals(event.optString("janus"))) {
                    session.execute(() -> {
                        JanusPluginHandle handle = handles.get(event.optLong("sender"));
                        JSONObject plugindata = event.optJSONObject("plugindata");
                        if (handle != null && plugindata != null) {
                            handle.callbacks.onMessage(plugindata.optJSONObject("data"), event.optJSONObject("jsep"));
                        }
                    });
                }
            } catch (Exception e) {
                if (uri.equals(sessionUri)) {
                    sessionUri = null;
                    session.execute(() -> gatewayCallbacks.onCallbackError(e));
                }
            }
        }
    }

    static JSONObject request(String janus) throws JSONException {
        return new JSONObject().put("janus", janus).put("transaction", UUID.randomUUID().toString());
    }

    static JSONObject post(String uri, JSONObject body) throws IOException, JSONException {
        return send(uri, body);
    }

    /** A POST of the body (a GET without one) and the gateway's JSON reply. */
    private static JSONObject send(String uri, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(70000);
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            in.transferTo(text);
            return new JSONObject(text.toString(StandardCharsets.UTF_8.name()));
        } finally {
            connection.disconnect();
        }
    }
}
