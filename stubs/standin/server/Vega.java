// Stands in for the app's own XMPP server (not available): the custom vega: IQs after login -
// contacts (phone numbers to registered JIDs), user check, upload slots, avatars, push tokens,
// call pushes, vega:iq:push, X3DH key bundles and the web client's bind channel.
package standin.server;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Vega {
    private final Server server;

    Vega(Server server) {
        this.server = server;
    }

    /** Handles a vega IQ; false for any other namespace. */
    boolean handle(Session s, Element iq, Element q) {
        Server.Account a = server.acc(s);
        if (a == null && !q.ns.equals("vega:web:bind")) {
            if (!q.ns.startsWith("vega:")) {
                return false;
            }
            server.error(s, iq, "auth", "not-authorized", null);
            return true;
        }
        boolean set = "set".equals(iq.attr("type"));
        switch (q.ns) {
            case "vega:iq:contacts" -> contacts(s, iq, q, a, set);
            case "vega:iq:contacts:remove-all" -> {
                for (String jid : a.contacts.keySet()) {
                    if (server.acc(jid) != null) {
                        server.rosterPush(a, jid, null, "remove");
                    }
                }
                a.contacts.clear();
                server.reply(s, iq, new Element("query", q.ns));
            }
            case "vega:user:check:x" -> {
                String jid = q.childText("jid");
                Element r = new Element("query", q.ns);
                server.reply(s, iq, jid != null && server.acc(jid) != null ? r.add("jid", jid) : r);
            }
            case "vega:iq:upload" -> upload(s, iq, q, a);
            case "vega:iq:avatar" -> avatar(s, iq, q, a);
            case "vega:iq:apns_token", "vega:iq:voip_token" -> {
                a.pushToken = q.childText("token");
                server.reply(s, iq, new Element("query", q.ns));
            }
            case "vega:iq:call:new", "vega:iq:call:missed" -> {
                Server.Account callee = q.childText("callee") == null ? null : server.acc(q.childText("callee"));
                if (callee == null) {
                    server.error(s, iq, "cancel", "item-not-found", null);
                    return true;
                }
                if (callee.blocked.contains(a.bare())) { // XEP-0191: no call push from a blocked user
                    server.reply(s, iq, new Element("query", q.ns));
                    return true;
                }
                Map<String, String> data = new LinkedHashMap<>();
                if (q.ns.endsWith("new")) {
                    data.put("notification", "VEGAIncomingCall");
                    data.put("caller", s.full());
                    data.put("sessionId", q.childText("sessionId"));
                    data.put("name", server.displayName(callee, a));
                } else {
                    data.put("notification", "VEGAMissedCall");
                    data.put("sessionId", q.childText("sessionId"));
                    data.put("reason", q.childText("reason") != null ? q.childText("reason") : "");
                }
                server.push(callee, data);
                server.reply(s, iq, new Element("query", q.ns));
            }
            case "vega:iq:push" -> {
                Server.Account target = q.childText("jid") == null ? null : server.acc(q.childText("jid"));
                if (target == null || q.childText("type") == null) {
                    server.error(s, iq, "cancel", "item-not-found", null);
                    return true;
                }
                Map<String, String> data = new LinkedHashMap<>();
                data.put("notification", q.childText("type"));
                data.put("payload", q.childText("payload") != null ? q.childText("payload") : "");
                server.push(target, data);
                server.reply(s, iq, new Element("query", q.ns));
            }
            case "vega:iq:keys:0" -> keys(s, iq, q, a, set);
            case "vega:web:bind" -> webBind(s, iq, q);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Stores the phone book and answers with the entries that are registered users. */
    private void contacts(Session s, Element iq, Element q, Server.Account a, boolean set) {
        Element r = new Element("query", q.ns);
        if (!set) {
            for (Map.Entry<String, String> c : a.contacts.entrySet()) {
                if (server.acc(c.getKey()) != null) {
                    r.add(server.rosterItem(c.getKey(), c.getValue(), "both"));
                }
            }
        }
        for (Element item : set ? q.children("item") : List.<Element>of()) {
            String jid = item.attr("jid");
            if (jid == null) {
                continue;
            }
            String key = Server.norm(jid);
            Server.Account c = server.acc(key);
            if ("remove".equals(item.attr("subscription"))) {
                if (a.contacts.remove(key) != null && c != null) {
                    server.rosterPush(a, key, null, "remove");
                }
                continue;
            }
            a.contacts.put(key, item.attr("name"));
            if (c != null && c != a) {
                r.add(server.rosterItem(jid, item.attr("name"), "both"));
                server.rosterPush(a, key, item.attr("name"), "both");
                for (Session t : server.sessionsOf(a)) {
                    server.presenceOf(c, t);
                }
                for (Session t : server.sessionsOf(c)) {
                    server.presenceOf(a, t);
                }
            }
        }
        server.reply(s, iq, r);
    }

    private Element slot(FileServer.Slot slot, String ns) {
        return new Element("upload", ns).add("id", slot.id).add("url", slot.url).add("method", "PUT")
                .add("content-type", slot.contentType).add("x-amz-date", slot.date)
                .add("authorization", slot.auth).add("x-amz-content-sha256", slot.hash);
    }

    private void upload(Session s, Element iq, Element q, Server.Account a) {
        Element apply = q.child("apply");
        Element delete = q.child("delete");
        if (apply != null) {
            String url = server.files.apply(a.user, apply.text().trim());
            if (url == null) {
                server.error(s, iq, "cancel", "item-not-found", null);
            } else {
                server.reply(s, iq, new Element("apply", q.ns).add("url", url));
            }
        } else if (delete != null) {
            server.files.delete(a.user, delete.text().trim());
            server.reply(s, iq, new Element("query", q.ns));
        } else {
            Element up = q.child("upload");
            String type = q.childText("content-type");
            server.reply(s, iq, slot(server.files.slot(a.user, up == null ? null : up.attr("content"),
                    type != null ? type : "application/octet-stream"), q.ns));
        }
    }

    private void avatar(Session s, Element iq, Element q, Server.Account a) {
        if (q.child("fetch") != null) {
            Server.Account c = server.acc(q.childText("fetch"));
            if (c == null || c.avatar == null) {
                server.error(s, iq, "cancel", "item-not-found", null);
            } else {
                server.reply(s, iq, new Element("query", q.ns).text(c.avatar));
            }
        } else if (q.child("upload") != null) {
            server.reply(s, iq, slot(server.files.slot(a.user, q.child("upload").attr("content"), "image/jpeg"), q.ns));
        } else if (q.child("apply") != null) {
            String url = server.files.apply(a.user, q.childText("apply"));
            if (url == null) {
                server.error(s, iq, "cancel", "item-not-found", null);
                return;
            }
            a.avatar = url;
            server.avatarChanged(a);
            server.reply(s, iq, new Element("query", q.ns).text(url));
        } else if (q.child("delete") != null) {
            // An empty metadata item is how XEP-0084 says "no avatar"; it clears a.avatar too.
            server.publish(a, Server.AVATAR_METADATA, new Element("item").attr("id", server.newId())
                    .add(new Element("metadata", Server.AVATAR_METADATA)));
            server.reply(s, iq, new Element("query", q.ns));
        } else {
            server.error(s, iq, "modify", "bad-request", null);
        }
    }

    /** X3DH: stores the user's bundle, reports how many one-time prekeys are left, hands out others' keys. */
    private void keys(Session s, Element iq, Element q, Server.Account a, boolean set) {
        Element r = new Element("query", q.ns);
        for (Element c : q.children()) {
            if (set) {
                switch (c.name) {
                    case "identity", "presigned", "signature" -> a.keys.put(c.name, c.childText("value"));
                    case "prekey" -> a.prekeys.put(c.childText("id"), c.childText("value"));
                    case "prekeyreset" -> a.prekeys.clear();
                    default -> { }
                }
            } else if (c.name.equals("stats")) {
                r.add(new Element("stats").add("prekey-count", Integer.toString(a.prekeys.size())));
            } else if (c.childText("jid") != null && server.acc(c.childText("jid")) != null) {
                Server.Account other = server.acc(c.childText("jid"));
                String id = "0";
                String value = other.keys.get(c.name);
                if (c.name.equals("prekey")) {
                    Iterator<Map.Entry<String, String>> it = other.prekeys.entrySet().iterator();
                    if (it.hasNext()) {
                        Map.Entry<String, String> e = it.next();
                        id = e.getKey();
                        value = e.getValue();
                        it.remove();
                    }
                }
                if (value != null) {
                    r.add(new Element(c.name).add("id", id).add("jid", c.childText("jid")).add("value", value));
                }
            }
        }
        server.reply(s, iq, r);
    }

    /**
     * Web client channel: a set goes to the stream whose id (or resource, or full JID) is the
     * destinationSessionId, else to 'to'. A user with no stream at all is woken by a push.
     */
    private void webBind(Session s, Element iq, Element q) {
        String dest = q.childText("destinationSessionId");
        String to = iq.attr("to");
        Session target = dest != null ? server.sessionById(dest) : null;
        if (target == null && to != null) {
            target = server.findSession(to);
            Server.Account owner = server.acc(to);
            for (Session t : target == null && owner != null ? server.sessionsOf(owner) : List.<Session>of()) {
                if (t.bound()) {
                    target = t;
                }
            }
            if (target == null && owner != null) {
                Map<String, String> data = new LinkedHashMap<>();
                data.put("notification", "VEGAWebWakeup");
                server.push(owner, data);
                server.error(s, iq, "wait", "recipient-unavailable", null);
                return;
            }
        }
        if (target == null) {
            server.error(s, iq, "cancel", "item-not-found", null);
            return;
        }
        target.send(iq.attr("to", target.full()));
    }
}
