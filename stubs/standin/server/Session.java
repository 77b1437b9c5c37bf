// Stands in for the app's own XMPP server (not available): one client stream. It negotiates
// STARTTLS (required), SASL PLAIN, resource binding and the session, then hands every stanza to
// the Server. Writes go through a single writer thread, so routing never blocks on a slow client.
package standin.server;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

final class Session implements Runnable {
    private static final String TLS_NS = "urn:ietf:params:xml:ns:xmpp-tls";
    private static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    private static final String BIND_NS = "urn:ietf:params:xml:ns:xmpp-bind";
    private static final String SESSION_NS = "urn:ietf:params:xml:ns:xmpp-session";

    final Server server;
    final String streamId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private Socket socket;
    private volatile OutputStream out;
    private Reader in;
    private XmlPullParser parser;
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "standin-xmpp-writer");
        t.setDaemon(true);
        return t;
    });

    boolean tls;
    /** Localpart of the authenticated account, null before SASL. */
    String user;
    String resource;
    /** Sent available presence and has not gone unavailable since. */
    boolean available;
    int priority;
    Element presence;
    /** Entity caps features of the client (XEP-0115), for PEP +notify. */
    Set<String> features;
    volatile boolean closed;

    Session(Server server, Socket socket) throws Exception {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
        this.in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
    }

    String bare() {
        return user == null ? null : user + "@" + Server.USERS;
    }

    /** The address stanzas of this stream carry: the full JID, or server/streamId before login. */
    String full() {
        if (resource != null) {
            return bare() + "/" + resource;
        }
        return Server.DOMAIN + "/" + streamId;
    }

    boolean bound() {
        return resource != null;
    }

    @Override
    public void run() {
        try {
            restart();
            while (!closed) {
                int ev = parser.next();
                if (ev == XmlPullParser.END_DOCUMENT || (ev == XmlPullParser.END_TAG && parser.getDepth() == 1)) {
                    break;
                }
                if (ev != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getDepth() == 1) {
                    openStream();
                    continue;
                }
                Element el = Element.parse(parser);
                server.debug("IN  " + full() + ": " + el);
                handle(el);
            }
        } catch (Exception e) {
            if (!closed) {
                server.debug("stream " + streamId + " ended: " + e);
            }
        } finally {
            close(null);
        }
    }

    /** A fresh parser for a new stream (start, after TLS, after SASL). */
    private void restart() throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        parser = factory.newPullParser();
        parser.setInput(in);
    }

    private void openStream() {
        StringBuilder sb = new StringBuilder("<?xml version='1.0'?><stream:stream xmlns='jabber:client' "
                + "xmlns:stream='http://etherx.jabber.org/streams' id='" + streamId + "' from='" + Server.DOMAIN
                + "' version='1.0' xml:lang='en'><stream:features>");
        if (!tls) {
            sb.append("<starttls xmlns='" + TLS_NS + "'><required/></starttls>");
        } else if (user == null) {
            sb.append("<mechanisms xmlns='" + SASL_NS + "'><mechanism>PLAIN</mechanism></mechanisms>");
        } else {
            sb.append("<bind xmlns='" + BIND_NS + "'/><session xmlns='" + SESSION_NS + "'><optional/></session>");
        }
        send(sb.append("</stream:features>").toString());
    }

    private void handle(Element el) throws Exception {
        if (el.name.equals("starttls") && TLS_NS.equals(el.ns) && !tls) {
            sendNow("<proceed xmlns='" + TLS_NS + "'/>");
            SSLSocket ssl = (SSLSocket) server.tls.getSocketFactory()
                    .createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
            ssl.setUseClientMode(false);
            ssl.startHandshake();
            socket = ssl;
            out = ssl.getOutputStream();
            in = new InputStreamReader(ssl.getInputStream(), StandardCharsets.UTF_8);
            tls = true;
            restart();
            server.attach(this);
        } else if (!tls) {
            streamError("policy-violation");
        } else if (el.name.equals("auth") && SASL_NS.equals(el.ns) && user == null) {
            authenticate(el);
        } else if (!Element.CLIENT.equals(el.ns)) {
            server.debug("ignored " + el.name);
        } else if (user == null) {
            if (el.name.equals("iq")) {
                server.preAuthIq(this, el);
            } else {
                streamError("not-authorized");
            }
        } else if (!bound()) {
            bindOrSession(el);
        } else {
            server.stanza(this, el);
        }
    }

    private void authenticate(Element el) throws Exception {
        if (!"PLAIN".equals(el.attr("mechanism"))) {
            send("<failure xmlns='" + SASL_NS + "'><invalid-mechanism/></failure>");
            return;
        }
        String[] parts = new String(Base64.getDecoder().decode(el.text().trim()), StandardCharsets.UTF_8).split("\u0000", -1);
        if (parts.length == 3 && server.checkPassword(parts[1], parts[2])
                && (parts[0].isEmpty() || parts[0].startsWith(parts[1] + "@"))) {
            user = parts[1];
            send("<success xmlns='" + SASL_NS + "'/>");
            restart();
        } else {
            send("<failure xmlns='" + SASL_NS + "'><not-authorized/></failure>");
        }
    }

    private void bindOrSession(Element el) {
        Element q = el.first();
        Element reply = new Element("iq").attr("type", "result").attr("id", el.attr("id"));
        if (el.name.equals("iq") && q != null && q.name.equals("bind") && BIND_NS.equals(q.ns)) {
            String res = q.childText("resource");
            resource = res == null || res.isEmpty() ? UUID.randomUUID().toString() : res;
            server.bind(this);
            reply.add(new Element("bind", BIND_NS).add("jid", full()));
        } else if (!(el.name.equals("iq") && q != null && SESSION_NS.equals(q.ns))) {
            streamError("not-authorized");
            return;
        }
        send(reply.toString());
    }

    void send(Element stanza) {
        server.debug("OUT " + full() + ": " + stanza);
        send(stanza.toString());
    }

    void send(String xml) {
        if (closed) {
            return;
        }
        writer.execute(() -> {
            try {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                close(null);
            }
        });
    }

    /** Writes and waits until the bytes are out (before the TLS handshake takes the socket over). */
    private void sendNow(String xml) throws Exception {
        writer.submit(() -> {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return null;
        }).get();
    }

    void streamError(String condition) {
        close("<stream:error><" + condition + " xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>");
    }

    /** Ends the stream (optionally with a last word) and closes the socket. */
    void close(String last) {
        synchronized (this) {
            if (closed) {
                return;
            }
            send((last == null ? "" : last) + "</stream:stream>");
            closed = true;
        }
        writer.execute(() -> {
            try {
                socket.close();
            } catch (Exception ignore) {
            }
        });
        writer.shutdown();
        server.closed(this);
    }
}
