// Stands in for the app's own XMPP server (not available): starts the stand-in XMPP server on
// BuildConfig.HOST_IP (system property vega.host, default 127.0.0.1) port 443 and its HTTPS file
// server (port vega.files.port, default 8443), with the Janus gateway stand-in (Janus.java, port
// vega.janus.port, default 8088), in-process through start()/stop() or as its own
// process through main(). The "SMS" it sends and the pushes it would send are printed and kept in
// the outboxes below, for the start command and tests to read and deliver.
package standin.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Main {
    public static final int XMPP_PORT = 443;
    /** Password of ca.p12 and server.p12 (the app's trust store uses "TRUSTSTORE_PASSWORD"). */
    static final char[] STORE_PASSWORD = "standin".toCharArray();

    /** A text message the server "sent" to a phone; code is the one-time code in it. */
    public static final class Sms {
        public final String phone;
        public final String text;
        public final String code;

        Sms(String phone, String text, String code) {
            this.phone = phone;
            this.text = text;
            this.code = code;
        }

        @Override
        public String toString() {
            return "SMS to " + phone + ": " + text;
        }
    }

    /** A push the server would send to the token jid registered: the FCM data map. */
    public static final class Push {
        public final String jid;
        public final String token;
        public final Map<String, String> data;

        Push(String jid, String token, Map<String, String> data) {
            this.jid = jid;
            this.token = token;
            this.data = Collections.unmodifiableMap(data);
        }

        @Override
        public String toString() {
            return "PUSH to " + jid + " (token " + token + "): " + data;
        }
    }

    private static final List<Sms> SMS = Collections.synchronizedList(new ArrayList<>());
    private static final List<Push> PUSHES = Collections.synchronizedList(new ArrayList<>());
    private static Server server;
    private static Janus janus;

    private Main() {
    }

    public static String host() {
        return System.getProperty("vega.host", "127.0.0.1");
    }

    public static int filesPort() {
        return Integer.getInteger("vega.files.port", 8443);
    }

    public static int janusPort() {
        return Integer.getInteger("vega.janus.port", 8088);
    }

    public static synchronized boolean isRunning() {
        return server != null;
    }

    /** Starts both servers unless they are running already. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            KeyStore caStore = load("ca.p12");
            KeyStore serverStore = load("server.p12");
            PrivateKey serverKey = (PrivateKey) serverStore.getKey("server", STORE_PASSWORD);
            Certificate[] chain = serverStore.getCertificateChain("server");
            Registration registration;
            try (InputStream ad = open("ad-users.txt")) {
                registration = new Registration((PrivateKey) caStore.getKey("ca", STORE_PASSWORD),
                        (X509Certificate) caStore.getCertificate("ca"), ad);
            }
            String host = host();
            // The committed certificate names 127.0.0.1 and localhost; another host gets a fresh
            // certificate for the same key from the same CA, for the HTTPS file URLs.
            Certificate[] httpsChain = host.equals("127.0.0.1") || host.equals("localhost") ? chain
                    : new Certificate[]{registration.issue(chain[0].getPublicKey(), Server.DOMAIN, host), chain[chain.length - 1]};
            FileServer files = new FileServer(host, filesPort(), context(serverKey, httpsChain));
            Server s = new Server(host, context(serverKey, chain), registration, files);
            s.start(XMPP_PORT);
            files.start();
            janus = new Janus(host, janusPort());
            janus.start();
            server = s;
            log("XMPP on " + host + ":" + XMPP_PORT + " (domain " + Server.DOMAIN + ", users " + Server.USERS
                    + "), files on https://" + host + ":" + filesPort() + ", Janus gateway on http://" + host + ":" + janusPort() + "/janus");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server failed to start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop();
        server.files.stop();
        janus.stop();
        server = null;
        log("stopped");
    }

    /** Every SMS sent so far, oldest first. */
    public static List<Sms> smsOutbox() {
        synchronized (SMS) {
            return new ArrayList<>(SMS);
        }
    }

    /** Every push kept so far, oldest first. */
    public static List<Push> pushOutbox() {
        synchronized (PUSHES) {
            return new ArrayList<>(PUSHES);
        }
    }

    /** The pushes not delivered yet, which leave the outbox (for handing them to the app). */
    public static List<Push> takePushes() {
        synchronized (PUSHES) {
            List<Push> taken = new ArrayList<>(PUSHES);
            PUSHES.clear();
            return taken;
        }
    }

    /** The file server answers the next request with this method (PUT, GET) 503, as a store out of service would. */
    public static void refuseNext(String method) {
        server.files.refusing.add(method);
    }

    /** Drops the user's connections, as a server restart would; the app has to reconnect. */
    public static void drop(String jid) {
        server.drop(jid);
    }

    static void sms(String phone, String text, String code) {
        Sms sms = new Sms(phone, text, code);
        SMS.add(sms);
        log(sms.toString());
    }

    static void push(String jid, String token, Map<String, String> data) {
        Push push = new Push(jid, token, data);
        PUSHES.add(push);
        log(push.toString());
    }

    static void log(String line) {
        System.out.println("[standin] " + line);
    }

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(Main::stop));
        new CountDownLatch(1).await();
    }

    /**
     * The key stores and AD table live beside this source (stubs/standin/server/); the folder can
     * be named by the system property vega.standin.dir, else it is looked up from the working
     * directory, else the class path is tried.
     */
    private static InputStream open(String name) throws Exception {
        String dir = System.getProperty("vega.standin.dir");
        for (File f : new File[]{dir != null ? new File(dir, name) : null, new File("stubs/standin/server", name),
                new File("../stubs/standin/server", name)}) {
            if (f != null && f.isFile()) {
                return new FileInputStream(f);
            }
        }
        InputStream in = Main.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalStateException(name + " not found (set -Dvega.standin.dir)");
        }
        return in;
    }

    private static KeyStore load(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = open(name)) {
            ks.load(in, STORE_PASSWORD);
        }
        return ks;
    }

    private static SSLContext context(PrivateKey key, Certificate[] chain) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", key, STORE_PASSWORD, chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
