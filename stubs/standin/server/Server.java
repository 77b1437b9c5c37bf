// Stands in for the app's own XMPP server (not available): accounts, routing of messages,
// presence and IQs between logged-in users, the XEP-0013 offline store with AMP notify, roster and
// presence subscriptions, vcard-temp, PEP, XEP-0191 blocking, last activity and disco. The vega:
// IQs, registration and MUC Light are handed to Vega, Registration and MucLight. One lock (this)
// guards all state; stanzas are written by each session's own writer thread.
package standin.server;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

final class Server {
    /** The service domain the app connects to. */
    static final String DOMAIN = "xmpp-domain.example";
    /** The domain of the JIDs made from phone numbers; an alias of DOMAIN for users. */
    static final String USERS = "messenger.example";
    static final String MUC = "muc.chat.example";
    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";
    static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
    static final String OFFLINE = "http://jabber.org/protocol/offline";
    static final String PUBSUB = "http://jabber.org/protocol/pubsub";
    static final String BLOCKING = "urn:xmpp:blocking";
    static final String AVATAR_METADATA = "urn:xmpp:avatar:metadata";
    static final String AMP = "http://jabber.org/protocol/amp";

    static final class Account {
        final String user;
        String password;
        /** Phone contacts the user sent (vega:iq:contacts), registered or not: normalized JID to name. */
        final Map<String, String> contacts = new LinkedHashMap<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final List<Stored> offline = new ArrayList<>();
        /** PEP: node to its last published item. */
        final Map<String, Element> pep = new LinkedHashMap<>();
        /** Certificates issued to the user, key id to PEM; the last one is the active one. */
        final Map<String, String> certs = new LinkedHashMap<>();
        /** X3DH bundle: identity, presigned, signature values, and one-time prekeys by id. */
        final Map<String, String> keys = new HashMap<>();
        final Map<String, String> prekeys = new LinkedHashMap<>();
        Element vcard;
        String avatar;
        String pushToken;
        long lastSeen = System.currentTimeMillis();
        String lastStatus = "";

        Account(String user) {
            this.user = user;
        }

        String bare() {
            return user + "@" + USERS;
        }
    }

    /** An offline message and its XEP-0013 node. */
    record Stored(String node, Element message) {
    }

    final String host;
    final SSLContext tls;
    final Registration registration;
    final FileServer files;
    final Vega vega;
    final MucLight muc;
    final boolean debug = Boolean.getBoolean("vega.standin.debug");
    private final long started = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, Set<String>> capsCache = new HashMap<>();
    private final Map<String, Object[]> capsQueries = new HashMap<>();
    private ServerSocket listener;
    private long counter;

    Server(String host, SSLContext tls, Registration registration, FileServer files) {
        this.host = host;
        this.tls = tls;
        this.registration = registration;
        this.files = files;
        this.vega = new Vega(this);
        this.muc = new MucLight(this);
        registration.server = this;
    }

    void start(int port) throws Exception {
        listener = new ServerSocket(port, 50, InetAddress.getByName(host));
        Thread t = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    Thread st = new Thread(new Session(this, socket), "standin-xmpp-session");
                    st.setDaemon(true);
                    st.start();
                } catch (Exception e) {
                    if (!listener.isClosed()) {
                        debug("accept failed: " + e);
                    }
                }
            }
        }, "standin-xmpp-accept");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        try {
            listener.close();
        } catch (Exception ignore) {
        }
        List<Session> all;
        synchronized (this) {
            all = new ArrayList<>(sessions);
        }
        for (Session s : all) {
            s.streamError("system-shutdown");
        }
    }

    void debug(String line) {
        if (debug) {
            System.out.println("[standin] " + line);
        }
    }

    // ---- JIDs

    static String bareOf(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? jid : jid.substring(0, i);
    }

    static String resOf(String jid) {
        int i = jid.indexOf('/');
        return i < 0 ? null : jid.substring(i + 1);
    }

    static String localOf(String jid) {
        String bare = bareOf(jid);
        int i = bare.indexOf('@');
        return i < 0 ? null : bare.substring(0, i).toLowerCase(Locale.ROOT);
    }

    static String domainOf(String jid) {
        String bare = bareOf(jid);
        return bare.substring(bare.indexOf('@') + 1).toLowerCase(Locale.ROOT);
    }

    static boolean isServer(String jid) {
        return jid == null || jid.equalsIgnoreCase(DOMAIN) || jid.equalsIgnoreCase(USERS);
    }

    /** Bare JID with the server domain mapped to the users' domain: both name the same users. */
    static String norm(String jid) {
        String local = localOf(jid);
        String domain = domainOf(jid);
        return local == null ? domain : local + "@" + (domain.equals(DOMAIN) ? USERS : domain);
    }

    Account acc(String jid) {
        if (jid == null || localOf(jid) == null || !(domainOf(jid).equals(DOMAIN) || domainOf(jid).equals(USERS))) {
            return null;
        }
        return accounts.get(localOf(jid));
    }

    Account acc(Session s) {
        return s.user == null ? null : accounts.get(s.user);
    }

    String newId() {
        return "standin-" + (++counter);
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String stamp(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    // ---- accounts and sessions

    synchronized boolean checkPassword(String user, String password) {
        Account a = accounts.get(user.toLowerCase(Locale.ROOT));
        return a != null && a.password != null && a.password.equals(password);
    }

    /**
     * Creates the account of a phone number (digits only) or gives an existing one a new password.
     * Users who already had the number among their contacts get it on their roster and a push.
     */
    Account register(String digits) {
        Account a = accounts.get(digits);
        boolean fresh = a == null;
        if (fresh) {
            a = new Account(digits);
            accounts.put(digits, a);
        }
        a.password = token(16);
        if (fresh) {
            for (Account u : accounts.values()) {
                String name = u.contacts.get(a.bare());
                if (u != a && u.contacts.containsKey(a.bare())) {
                    rosterPush(u, a.bare(), name, "both");
                    Map<String, String> data = new LinkedHashMap<>();
                    data.put("notification", "VEGAContactRegistered");
                    data.put("contact", a.bare());
                    data.put("name", name != null ? name : a.user);
                    push(u, data);
                }
            }
        }
        return a;
    }

    List<Session> sessionsOf(Account a) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions) {
            if (a.user.equals(s.user)) {
                list.add(s);
            }
        }
        return list;
    }

    boolean online(Account a) {
        for (Session s : sessionsOf(a)) {
            if (s.available) {
                return true;
            }
        }
        return false;
    }

    /** The session a full JID (or, before login, DOMAIN/streamId) names. */
    Session findSession(String jid) {
        if (jid == null || resOf(jid) == null) {
            return null;
        }
        for (Session s : sessions) {
            if (s.full().equals(jid) || (s.bound() && s.resource.equals(resOf(jid)) && s.bare().equals(norm(jid)))) {
                return s;
            }
        }
        return null;
    }

    Session sessionById(String id) {
        for (Session s : sessions) {
            if (s.streamId.equals(id) || id.equals(s.resource) || s.full().equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** Makes a stream reachable (web bind) once it is encrypted, before any login. */
    synchronized void attach(Session s) {
        if (!sessions.contains(s)) {
            sessions.add(s);
        }
    }

    /** A newly bound resource replaces a stream bound to the same full JID. */
    synchronized void bind(Session s) {
        for (Session old : new ArrayList<>(sessions)) {
            if (old != s && old.bound() && old.full().equals(s.full())) {
                old.streamError("conflict");
            }
        }
        attach(s);
    }

    /** Ends every stream of a user with a stream error, as a server restart does. */
    synchronized void drop(String jid) {
        for (Session s : sessionsOf(acc(jid))) {
            s.streamError("system-shutdown");
        }
    }

    synchronized void closed(Session s) {
        sessions.remove(s);
        if (s.available) {
            unavailable(s, new Element("presence").attr("type", "unavailable"));
        }
    }

    // ---- stanzas

    /** IQs of a stream before login: registration and the web client's bind channel. */
    synchronized void preAuthIq(Session s, Element iq) {
        iq.attr("from", s.full());
        Element q = iq.first();
        String type = iq.attr("type");
        if ("result".equals(type) || "error".equals(type)) {
            routeIq(s, iq);
        } else if (q != null && (q.ns.startsWith("vega:iq:registration:") || q.ns.equals("vega:web:bind"))) {
            if (!registration.handle(s, iq, q)) {
                vega.handle(s, iq, q);
            }
        } else {
            error(s, iq, "auth", "not-authorized", null);
        }
    }

    synchronized void stanza(Session s, Element el) {
        el.attr("from", s.full());
        switch (el.name) {
            case "message" -> message(s, el);
            case "presence" -> presence(s, el);
            case "iq" -> iq(s, el);
            default -> debug("unknown stanza " + el.name);
        }
    }

    private void message(Session s, Element msg) {
        String to = msg.attr("to");
        if (to == null) {
            to = s.bare();
            msg.attr("to", to);
        }
        String type = msg.attr("type") == null ? "normal" : msg.attr("type");
        if (domainOf(to).equals(MUC)) {
            muc.message(s, msg);
            return;
        }
        Account target = acc(to);
        Account sender = acc(s);
        if (target == null) {
            if (!isServer(to)) {
                error(s, msg, "cancel", "service-unavailable", null);
            }
            return;
        }
        if (target.blocked.contains(sender.bare())) {
            error(s, msg, "cancel", "service-unavailable", null);
            return;
        }
        if (sender.blocked.contains(target.bare())) {
            error(s, msg, "cancel", "not-acceptable", new Element("blocked", "urn:xmpp:blocking:errors"));
            return;
        }
        boolean storable = (type.equals("chat") || type.equals("normal")) && !onlyChatState(msg);
        String outcome = deliver(target, msg, storable);
        if (outcome != null) {
            amp(s, msg, outcome);
        }
    }

    private static boolean onlyChatState(Element msg) {
        for (Element c : msg.children()) {
            if (!"http://jabber.org/protocol/chatstates".equals(c.ns) && !c.name.equals("thread")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Delivers a message to an account: to the addressed resource when it is available, else to
     * every available resource, else into the offline store (a resource that sent no available
     * presence gets nothing directly). Returns "direct", "stored" or null (dropped).
     */
    String deliver(Account a, Element msg, boolean store) {
        String res = resOf(msg.attr("to"));
        List<Session> targets = new ArrayList<>();
        for (Session t : sessionsOf(a)) {
            if (t.available && res != null && res.equals(t.resource)) {
                targets.clear();
                targets.add(t);
                break;
            }
            if (t.available && t.priority >= 0) {
                targets.add(t);
            }
        }
        if (!targets.isEmpty()) {
            for (Session t : targets) {
                t.send(msg);
            }
            return "direct";
        }
        if (!store) {
            return null;
        }
        long now = System.currentTimeMillis();
        Element copy = msg.copy().add(new Element("delay", "urn:xmpp:delay").attr("from", DOMAIN).attr("stamp", stamp(now)));
        a.offline.add(new Stored(stamp(now) + "-" + (++counter), copy));
        Element body = msg.child("body");
        if (body != null && !body.text().isEmpty()) {
            Map<String, String> data = new LinkedHashMap<>();
            data.put("notification", "VEGANewMessage");
            data.put("chat", bareOf(msg.attr("from")));
            data.put("messageID", msg.attr("id") != null ? msg.attr("id") : "");
            push(a, data);
        }
        return "stored";
    }

    /** XEP-0079: tells the sender that a notify rule for the delivery outcome was met. */
    private void amp(Session s, Element msg, String outcome) {
        Element amp = msg.child("amp", AMP);
        if (amp == null) {
            return;
        }
        // Only rules with action notify and condition deliver are honoured here. XEP-0079 also
        // defines the alert, drop and error actions and the expire-at and match-resource
        // conditions, and this stub ignores those. The rules are also read only after the message
        // has already been delivered or stored, so a rule cannot stop a delivery.
        for (Element rule : amp.children("rule")) {
            if ("notify".equals(rule.attr("action")) && "deliver".equals(rule.attr("condition"))
                    && outcome.equals(rule.attr("value"))) {
                Element notify = new Element("message").attr("from", DOMAIN).attr("to", s.full()).attr("id", msg.attr("id"))
                        .add(new Element("amp", AMP).attr("status", "notify").attr("to", msg.attr("to")).attr("from", s.full())
                                .add(new Element("rule").attr("action", "notify").attr("condition", "deliver").attr("value", outcome)));
                s.send(notify);
                return;
            }
        }
    }

    private void presence(Session s, Element p) {
        String type = p.attr("type");
        String to = p.attr("to");
        Account a = acc(s);
        if (to != null) {
            Account target = acc(to);
            if (target == null) {
                return;
            }
            if ("subscribe".equals(type)) {
                // Contacts come from the phone book, so every subscription is granted at once.
                if (!a.contacts.containsKey(target.bare())) {
                    a.contacts.put(target.bare(), null);
                    rosterPush(a, target.bare(), null, "both");
                }
                s.send(new Element("presence").attr("from", target.bare()).attr("to", s.full()).attr("type", "subscribed"));
                presenceOf(target, s);
            } else if (type == null || "unavailable".equals(type)) {
                if (!target.blocked.contains(a.bare())) {
                    for (Session t : sessionsOf(target)) {
                        if (t.available) {
                            t.send(p.attr("to", t.full()));
                        }
                    }
                }
            }
            return;
        }
        if ("unavailable".equals(type)) {
            if (s.available) {
                unavailable(s, p);
            }
            return;
        }
        if (type != null) {
            return;
        }
        boolean initial = !s.available;
        s.available = true;
        s.presence = p.copy();
        try {
            s.priority = p.childText("priority") == null ? 0 : Integer.parseInt(p.childText("priority"));
        } catch (NumberFormatException e) {
            s.priority = 0;
        }
        broadcast(s, p);
        if (initial) {
            for (Session t : sessions) {
                if (t != s && t.available && t.bound() && (t.user.equals(s.user) || sees(a, accounts.get(t.user)))) {
                    s.send(t.presence.copy().attr("to", s.full()));
                }
            }
        }
        caps(s, p);
    }

    private void unavailable(Session s, Element p) {
        s.available = false;
        Account a = acc(s);
        a.lastSeen = System.currentTimeMillis();
        a.lastStatus = p.childText("status") == null ? "" : p.childText("status");
        p.attr("from", s.full());
        broadcast(s, p);
    }

    /** Sends a session's presence to its owner's other resources and to everyone who sees the owner. */
    private void broadcast(Session s, Element p) {
        Account a = acc(s);
        for (Session t : sessions) {
            if (t != s && t.available && t.bound() && (t.user.equals(s.user) || sees(accounts.get(t.user), a))) {
                t.send(p.attr("to", t.full()));
            }
        }
    }

    /** Sends the current presence of every available resource of a to session t. */
    void presenceOf(Account a, Session t) {
        for (Session s : sessionsOf(a)) {
            if (s.available && t.available) {
                t.send(s.presence.copy().attr("to", t.full()));
            }
        }
    }

    /**
     * Whether viewer gets target's presence and PEP events: subscriptions are "both", so either
     * having the other among its contacts is enough, unless one blocks the other.
     */
    boolean sees(Account viewer, Account target) {
        return viewer != null && target != null
                && (viewer.contacts.containsKey(target.bare()) || target.contacts.containsKey(viewer.bare()))
                && !viewer.blocked.contains(target.bare()) && !target.blocked.contains(viewer.bare());
    }

    private void iq(Session s, Element iq) {
        String type = iq.attr("type");
        String to = iq.attr("to");
        if ("result".equals(type) || "error".equals(type)) {
            if (isServer(to)) {
                capsResult(iq);
            } else {
                routeIq(s, iq);
            }
            return;
        }
        Element q = iq.first();
        if (q == null || q.ns == null) {
            error(s, iq, "modify", "bad-request", null);
            return;
        }
        if (to != null && domainOf(to).equals(MUC)) {
            muc.iq(s, iq, q);
            return;
        }
        if (to != null && !isServer(to) && resOf(to) != null) {
            if (!q.ns.equals("vega:web:bind") || !vega.handle(s, iq, q)) {
                routeIq(s, iq);
            }
            return;
        }
        if (to != null && domainOf(to).startsWith("vjud.") && vega.handle(s, iq, q)) {
            return;
        }
        Account self = acc(s);
        Account owner = to == null || isServer(to) ? self : acc(to);
        if (owner == null && !isServer(to)) {
            error(s, iq, "cancel", "service-unavailable", null);
            return;
        }
        boolean own = owner == self;
        boolean get = "get".equals(type);
        switch (q.ns) {
            case "jabber:iq:roster" -> {
                if (own) {
                    roster(s, iq, q);
                } else {
                    error(s, iq, "auth", "forbidden", null);
                }
            }
            case "vcard-temp" -> {
                if (get) {
                    reply(s, iq, owner.vcard != null ? owner.vcard.copy() : new Element("vCard", "vcard-temp"));
                } else if (own) {
                    owner.vcard = q.copy();
                    reply(s, iq, null);
                } else {
                    error(s, iq, "auth", "forbidden", null);
                }
            }
            case PUBSUB -> pubsub(s, iq, q, owner, own);
            case BLOCKING -> blocking(s, iq, q, self);
            case DISCO_INFO, DISCO_ITEMS -> disco(s, iq, q, to == null || isServer(to) ? null : owner);
            case OFFLINE -> offline(s, iq, q, self);
            case "jabber:iq:last" -> {
                long seconds = isServer(to) ? (System.currentTimeMillis() - started) / 1000
                        : online(owner) ? 0 : (System.currentTimeMillis() - owner.lastSeen) / 1000;
                Element r = new Element("query", "jabber:iq:last").attr("seconds", Long.toString(seconds));
                reply(s, iq, isServer(to) || online(owner) ? r : r.text(owner.lastStatus));
            }
            case "urn:xmpp:ping" -> reply(s, iq, null);
            default -> {
                if (!vega.handle(s, iq, q) && !registration.handle(s, iq, q)) {
                    error(s, iq, "cancel", "service-unavailable", null);
                }
            }
        }
    }

    /** Hands an IQ to the session its full 'to' names. */
    void routeIq(Session s, Element iq) {
        Session target = findSession(iq.attr("to"));
        Account owner = acc(iq.attr("to")), from = acc(s);
        boolean request = !"result".equals(iq.attr("type")) && !"error".equals(iq.attr("type"));
        if (request && owner != null && from != null && owner.blocked.contains(from.bare())) {
            target = null; // XEP-0191: requests (a call's Jingle) from a blocked user are not delivered
        }
        if (target != null) {
            target.send(iq);
        } else if (!"result".equals(iq.attr("type")) && !"error".equals(iq.attr("type"))) {
            error(s, iq, "cancel", "service-unavailable", null);
        }
    }

    void reply(Session s, Element iq, Element child) {
        Element r = new Element("iq").attr("type", "result").attr("id", iq.attr("id")).attr("from", iq.attr("to"))
                .attr("to", s.bound() ? s.full() : null);
        s.send(r.add(child));
    }

    void error(Session s, Element stanza, String type, String condition, Element appError) {
        if ("error".equals(stanza.attr("type"))) {
            return;
        }
        Element e = new Element("error").attr("type", type).add(new Element(condition, STANZAS)).add(appError);
        s.send(new Element(stanza.name).attr("type", "error").attr("id", stanza.attr("id")).attr("from", stanza.attr("to"))
                .attr("to", s.bound() ? s.full() : null).add(e));
    }

    // ---- roster

    Element rosterItem(String jid, String name, String subscription) {
        Element item = new Element("item").attr("jid", jid).attr("name", name).attr("subscription", subscription);
        Account c = acc(jid);
        if (c != null && c.avatar != null && !"remove".equals(subscription)) {
            item.add(new Element("avatar", "vega:iq:avatar").text(c.avatar));
        }
        return item;
    }

    void rosterPush(Account owner, String jid, String name, String subscription) {
        for (Session t : sessionsOf(owner)) {
            if (t.bound()) {
                t.send(new Element("iq").attr("type", "set").attr("id", newId()).attr("to", t.full())
                        .add(new Element("query", "jabber:iq:roster").add(rosterItem(jid, name, subscription))));
            }
        }
    }

    /** A changed avatar reaches everyone who has the user on the roster as a roster push. */
    void avatarChanged(Account a) {
        for (Account u : accounts.values()) {
            if (u.contacts.containsKey(a.bare())) {
                rosterPush(u, a.bare(), u.contacts.get(a.bare()), "both");
            }
        }
    }

    private void roster(Session s, Element iq, Element q) {
        Account a = acc(s);
        if ("get".equals(iq.attr("type"))) {
            Element r = new Element("query", "jabber:iq:roster");
            for (Map.Entry<String, String> c : a.contacts.entrySet()) {
                if (acc(c.getKey()) != null) {
                    r.add(rosterItem(c.getKey(), c.getValue(), "both"));
                }
            }
            reply(s, iq, r);
            return;
        }
        for (Element item : q.children("item")) {
            String jid = norm(item.attr("jid"));
            if ("remove".equals(item.attr("subscription"))) {
                a.contacts.remove(jid);
                rosterPush(a, jid, null, "remove");
            } else {
                a.contacts.put(jid, item.attr("name"));
                rosterPush(a, jid, item.attr("name"), acc(jid) != null ? "both" : "none");
            }
        }
        reply(s, iq, null);
    }

    // ---- PEP (XEP-0163)

    private void pubsub(Session s, Element iq, Element q, Account owner, boolean own) {
        Element publish = q.child("publish");
        Element items = q.child("items");
        if (publish != null && own && "set".equals(iq.attr("type"))) {
            Element item = publish.child("item");
            if (item == null) {
                error(s, iq, "modify", "bad-request", null);
                return;
            }
            Element stored = new Element("item").attr("id", item.attr("id") != null ? item.attr("id") : newId());
            stored.content.addAll(item.copy().content);
            publish(owner, publish.attr("node"), stored);
            reply(s, iq, new Element("pubsub", PUBSUB).add(new Element("publish").attr("node", publish.attr("node"))
                    .add(new Element("item").attr("id", stored.attr("id")))));
        } else if (items != null) {
            Element item = owner.pep.get(items.attr("node"));
            if (item == null) {
                error(s, iq, "cancel", "item-not-found", null);
            } else {
                reply(s, iq, new Element("pubsub", PUBSUB).add(new Element("items").attr("node", items.attr("node")).add(item.copy())));
            }
        } else {
            error(s, iq, "cancel", "feature-not-implemented", null);
        }
    }

    /** Stores a PEP item and sends it to the owner's and contacts' resources that asked for +notify. */
    void publish(Account owner, String node, Element item) {
        owner.pep.put(node, item);
        if (AVATAR_METADATA.equals(node)) {
            Element metadata = item.child("metadata");
            Element info = metadata == null ? null : metadata.child("info");
            owner.avatar = info == null ? null : info.attr("url");
            avatarChanged(owner);
        }
        for (Session t : sessions) {
            if (t.bound() && (t.user.equals(owner.user) || sees(accounts.get(t.user), owner))) {
                notify(t, owner, node, item);
            }
        }
    }

    private void notify(Session t, Account owner, String node, Element item) {
        if (t.available && t.features != null && t.features.contains(node + "+notify")) {
            t.send(new Element("message").attr("from", owner.bare()).attr("to", t.full()).attr("type", "headline")
                    .attr("id", newId()).add(new Element("event", PUBSUB + "#event")
                            .add(new Element("items").attr("node", node).add(item.copy()))));
        }
    }

    /** XEP-0115: learns the client's features (once per caps version) for PEP +notify. */
    private void caps(Session s, Element p) {
        Element c = p.child("c", "http://jabber.org/protocol/caps");
        if (c == null || c.attr("ver") == null) {
            return;
        }
        Set<String> known = capsCache.get(c.attr("ver"));
        if (known != null) {
            s.features = known;
            lastItems(s);
            return;
        }
        String id = newId();
        capsQueries.put(id, new Object[]{s, c.attr("ver")});
        s.send(new Element("iq").attr("type", "get").attr("id", id).attr("from", DOMAIN).attr("to", s.full())
                .add(new Element("query", DISCO_INFO).attr("node", c.attr("node") + "#" + c.attr("ver"))));
    }

    private void capsResult(Element iq) {
        Object[] query = capsQueries.remove(iq.attr("id"));
        Element q = iq.first();
        if (query == null || q == null || !"result".equals(iq.attr("type"))) {
            return;
        }
        Set<String> features = new HashSet<>();
        for (Element f : q.children("feature")) {
            features.add(f.attr("var"));
        }
        capsCache.put((String) query[1], features);
        Session s = (Session) query[0];
        s.features = features;
        lastItems(s);
    }

    /** Sends a newly available resource the last items of the nodes it wants to hear of. */
    private void lastItems(Session s) {
        for (Account o : accounts.values()) {
            if (o.user.equals(s.user) || sees(accounts.get(s.user), o)) {
                for (Map.Entry<String, Element> e : o.pep.entrySet()) {
                    notify(s, o, e.getKey(), e.getValue());
                }
            }
        }
    }

    // ---- blocking (XEP-0191)

    private void blocking(Session s, Element iq, Element q, Account a) {
        if (q.name.equals("blocklist")) {
            Element r = new Element("blocklist", BLOCKING);
            for (String b : a.blocked) {
                r.add(new Element("item").attr("jid", b));
            }
            reply(s, iq, r);
            return;
        }
        List<String> jids = new ArrayList<>();
        for (Element item : q.children("item")) {
            jids.add(norm(item.attr("jid")));
        }
        if (q.name.equals("block")) {
            for (String jid : jids) {
                a.blocked.add(jid);
                Account b = acc(jid);
                // The blocked user stops seeing the blocker.
                for (Session mine : sessionsOf(a)) {
                    for (Session theirs : b == null ? List.<Session>of() : sessionsOf(b)) {
                        if (mine.available && theirs.available) {
                            theirs.send(new Element("presence").attr("type", "unavailable").attr("from", mine.full()).attr("to", theirs.full()));
                        }
                    }
                }
            }
        } else if (q.name.equals("unblock")) {
            if (jids.isEmpty()) {
                a.blocked.clear();
            }
            a.blocked.removeAll(jids);
        } else {
            error(s, iq, "cancel", "feature-not-implemented", null);
            return;
        }
        // The push goes first, so a client's cached list is current when its request returns.
        for (Session t : sessionsOf(a)) {
            if (t.bound()) {
                t.send(new Element("iq").attr("type", "set").attr("id", newId()).attr("to", t.full()).add(q.copy()));
            }
        }
        reply(s, iq, null);
    }

    // ---- disco and the offline store (XEP-0030, XEP-0013)

    private void disco(Session s, Element iq, Element q, Account owner) {
        String node = q.attr("node");
        Element r = new Element("query", q.ns).attr("node", node);
        Account a = acc(s);
        if (q.ns.equals(DISCO_ITEMS)) {
            if (OFFLINE.equals(node) && owner == null) {
                for (Stored m : a.offline) {
                    r.add(new Element("item").attr("jid", a.bare()).attr("node", m.node()).attr("name", m.message().attr("from")));
                }
            } else if (owner == null) {
                r.add(new Element("item").attr("jid", MUC).attr("name", "MUC Light"));
            }
        } else if (owner != null) {
            r.add(new Element("identity").attr("category", "account").attr("type", "registered"));
            r.add(new Element("identity").attr("category", "pubsub").attr("type", "pep"));
            r.add(new Element("feature").attr("var", DISCO_INFO));
        } else if (OFFLINE.equals(node)) {
            r.add(new Element("identity").attr("category", "automation").attr("type", "message-list"));
            r.add(new Element("feature").attr("var", OFFLINE));
        } else {
            r.add(new Element("identity").attr("category", "server").attr("type", "im").attr("name", "standin"));
            for (String f : new String[]{DISCO_INFO, DISCO_ITEMS, OFFLINE, "msgoffline", AMP, BLOCKING,
                    "jabber:iq:last", "vcard-temp", "urn:xmpp:ping", "jabber:iq:roster", PUBSUB + "#publish"}) {
                r.add(new Element("feature").attr("var", f));
            }
        }
        reply(s, iq, r);
    }

    private void offline(Session s, Element iq, Element q, Account a) {
        boolean all = q.child("fetch") != null || q.child("purge") != null;
        boolean remove = q.child("purge") != null || "set".equals(iq.attr("type"));
        Map<String, String> actions = new HashMap<>();
        for (Element item : q.children("item")) {
            actions.put(item.attr("node"), item.attr("action"));
        }
        for (Iterator<Stored> it = a.offline.iterator(); it.hasNext(); ) {
            Stored m = it.next();
            String action = all ? (remove ? "remove" : "view") : actions.get(m.node());
            if ("view".equals(action)) {
                s.send(m.message().copy().add(new Element("offline", OFFLINE).add(new Element("item").attr("node", m.node()))));
            } else if ("remove".equals(action)) {
                it.remove();
            }
        }
        reply(s, iq, null);
    }

    // ---- outboxes

    void push(Account a, Map<String, String> data) {
        if (a.pushToken == null) {
            System.out.println("[standin] no push token for " + a.bare() + ", push dropped: " + data);
            return;
        }
        Main.push(a.bare(), a.pushToken, data);
    }

    /** The name a user knows another by: the contact name, else the vCard's, else the number. */
    String displayName(Account viewer, Account other) {
        String name = viewer.contacts.get(other.bare());
        if (name == null && other.vcard != null) {
            name = other.vcard.childText("FN");
            Element n = other.vcard.child("N");
            if ((name == null || name.isEmpty()) && n != null) {
                name = ((n.childText("GIVEN") == null ? "" : n.childText("GIVEN")) + " "
                        + (n.childText("FAMILY") == null ? "" : n.childText("FAMILY"))).trim();
            }
        }
        return name == null || name.isEmpty() ? "+" + other.user : name;
    }
}
