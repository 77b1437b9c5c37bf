// Stands in for the app's own XMPP server (not available): MUC Light rooms on muc.chat.example -
// create, info, configuration, affiliations, destroy, the #blocking lists, room listing, and the
// fan-out of group messages to every occupant (the sender gets its echo: from=room/senderBareJid).
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MucLight {
    private static final String NS = "urn:xmpp:muclight:0";
    private static final String AFFILIATIONS = NS + "#affiliations";
    private static final String CONFIGURATION = NS + "#configuration";

    private static final class Room {
        final String jid;
        final Map<String, String> config = new LinkedHashMap<>();
        /** Occupant bare JID to owner or member. */
        final Map<String, String> aff = new LinkedHashMap<>();
        String version;

        Room(String jid) {
            this.jid = jid;
        }
    }

    private final Server server;
    private final Map<String, Room> rooms = new HashMap<>();
    /** User to the rooms / users it keeps from adding it to rooms. */
    private final Map<String, Set<String>> blockedRooms = new HashMap<>();
    private final Map<String, Set<String>> blockedUsers = new HashMap<>();

    MucLight(Server server) {
        this.server = server;
    }

    void message(Session s, Element msg) {
        Room room = rooms.get(Server.bareOf(msg.attr("to")).toLowerCase());
        if (room == null || !room.aff.containsKey(s.bare())) {
            server.error(s, msg, "cancel", "item-not-found", null);
            return;
        }
        if (!"groupchat".equals(msg.attr("type"))) {
            server.error(s, msg, "modify", "bad-request", null);
            return;
        }
        msg.attr("from", room.jid + "/" + s.bare());
        for (String occupant : new ArrayList<>(room.aff.keySet())) {
            Server.Account a = server.acc(occupant);
            if (a != null) {
                server.deliver(a, msg.attr("to", occupant), true);
            }
        }
    }

    void iq(Session s, Element iq, Element q) {
        String to = Server.bareOf(iq.attr("to")).toLowerCase();
        String me = s.bare();
        boolean set = "set".equals(iq.attr("type"));
        if (to.equals(Server.MUC)) {
            service(s, iq, q, me, set);
            return;
        }
        Room room = rooms.get(to);
        if (q.ns.equals(NS + "#create")) {
            if (room != null) {
                server.error(s, iq, "cancel", "conflict", null);
                return;
            }
            room = new Room(to);
            Element conf = q.child("configuration");
            for (Element c : conf == null ? List.<Element>of() : conf.children()) {
                room.config.put(c.name, c.text());
            }
            Map<String, String> changes = new LinkedHashMap<>();
            changes.put(me, "owner");
            Element occupants = q.child("occupants");
            for (Element u : occupants == null ? List.<Element>of() : occupants.children("user")) {
                String jid = Server.norm(u.text().trim());
                if (!jid.equals(me) && server.acc(jid) != null && mayAdd(jid, room.jid, me)) {
                    changes.put(jid, "member");
                }
            }
            rooms.put(to, room);
            room.version = server.token(6);
            room.aff.putAll(changes);
            server.reply(s, iq, null);
            notifyAffiliations(room, changes, room.aff.keySet(), null);
            return;
        }
        if (room == null || !room.aff.containsKey(me)) {
            server.error(s, iq, "cancel", "item-not-found", null);
            return;
        }
        boolean owner = "owner".equals(room.aff.get(me));
        switch (q.ns) {
            case NS + "#info" -> {
                Element conf = new Element("configuration");
                room.config.forEach(conf::add);
                Element occupants = new Element("occupants");
                room.aff.forEach((jid, aff) -> occupants.add(new Element("user").attr("affiliation", aff).text(jid)));
                server.reply(s, iq, new Element("query", q.ns).add("version", room.version).add(conf).add(occupants));
            }
            case CONFIGURATION -> {
                if (!set) {
                    Element r = new Element("query", q.ns).add("version", room.version);
                    room.config.forEach(r::add);
                    server.reply(s, iq, r);
                    return;
                }
                String prev = room.version;
                room.version = server.token(6);
                Element note = new Element("x", CONFIGURATION).add("prev-version", prev).add("version", room.version);
                for (Element c : q.children()) {
                    room.config.put(c.name, c.text());
                    note.add(c.name, c.text());
                }
                server.reply(s, iq, null);
                broadcast(room, room.aff.keySet(), note);
            }
            case AFFILIATIONS -> {
                if (!set) {
                    Element r = new Element("query", q.ns).add("version", room.version);
                    room.aff.forEach((jid, aff) -> r.add(new Element("user").attr("affiliation", aff).text(jid)));
                    server.reply(s, iq, r);
                    return;
                }
                Map<String, String> changes = new LinkedHashMap<>();
                for (Element u : q.children("user")) {
                    String jid = Server.norm(u.text().trim());
                    String aff = u.attr("affiliation");
                    boolean allowed = "none".equals(aff) ? owner || jid.equals(me)
                            : "owner".equals(aff) ? owner : server.acc(jid) != null && mayAdd(jid, room.jid, me);
                    if (!allowed) {
                        server.error(s, iq, "auth", "forbidden", null);
                        return;
                    }
                    changes.put(jid, aff);
                }
                server.reply(s, iq, null);
                changeAffiliations(room, changes);
            }
            case NS + "#destroy" -> {
                if (!owner) {
                    server.error(s, iq, "auth", "forbidden", null);
                    return;
                }
                Map<String, String> changes = new LinkedHashMap<>();
                room.aff.keySet().forEach(jid -> changes.put(jid, "none"));
                rooms.remove(room.jid);
                server.reply(s, iq, null);
                notifyAffiliations(room, changes, changes.keySet(), null);
            }
            default -> server.error(s, iq, "cancel", "service-unavailable", null);
        }
    }

    /** Applies changes; a leaving owner hands over to a member, and an empty room goes away. */
    private void changeAffiliations(Room room, Map<String, String> changes) {
        Set<String> before = new LinkedHashSet<>(room.aff.keySet());
        for (Map.Entry<String, String> c : new ArrayList<>(changes.entrySet())) {
            if ("owner".equals(c.getValue())) {
                // One owner per room: the old one becomes a member.
                for (Map.Entry<String, String> e : room.aff.entrySet()) {
                    if ("owner".equals(e.getValue()) && !e.getKey().equals(c.getKey())) {
                        e.setValue("member");
                        changes.putIfAbsent(e.getKey(), "member");
                    }
                }
            }
            if ("none".equals(c.getValue())) {
                room.aff.remove(c.getKey());
            } else {
                room.aff.put(c.getKey(), c.getValue());
            }
        }
        if (!room.aff.isEmpty() && !room.aff.containsValue("owner")) {
            String heir = room.aff.keySet().iterator().next();
            room.aff.put(heir, "owner");
            changes.put(heir, "owner");
        }
        String prev = room.version;
        room.version = server.token(6);
        if (room.aff.isEmpty()) {
            rooms.remove(room.jid);
        }
        before.addAll(room.aff.keySet());
        notifyAffiliations(room, changes, before, prev);
    }

    private void notifyAffiliations(Room room, Map<String, String> changes, Set<String> to, String prev) {
        Element note = new Element("x", AFFILIATIONS).add("prev-version", prev).add("version", room.version);
        changes.forEach((jid, aff) -> note.add(new Element("user").attr("affiliation", aff).text(jid)));
        broadcast(room, to, note);
    }

    /** A room notification with an empty body, as MUC Light sends them. */
    private void broadcast(Room room, Set<String> to, Element note) {
        for (String occupant : new ArrayList<>(to)) {
            Server.Account a = server.acc(occupant);
            if (a != null) {
                server.deliver(a, new Element("message").attr("type", "groupchat").attr("from", room.jid)
                        .attr("to", occupant).attr("id", server.newId()).add(note.copy()).add(new Element("body")), true);
            }
        }
    }

    private boolean mayAdd(String user, String room, String by) {
        return !blockedRooms.getOrDefault(user, Set.of()).contains(room)
                && !blockedUsers.getOrDefault(user, Set.of()).contains(by);
    }

    /** IQs to the service itself: disco (the user's rooms) and the #blocking lists. */
    private void service(Session s, Element iq, Element q, String me, boolean set) {
        switch (q.ns) {
            case Server.DISCO_ITEMS -> {
                Element r = new Element("query", q.ns);
                rooms.values().stream().filter(room -> room.aff.containsKey(me)).forEach(room -> r.add(
                        new Element("item").attr("jid", room.jid).attr("name", room.config.get("roomname")).attr("version", room.version)));
                server.reply(s, iq, r);
            }
            case Server.DISCO_INFO -> server.reply(s, iq, new Element("query", q.ns)
                    .add(new Element("identity").attr("category", "conference").attr("type", "text").attr("name", "MUC Light"))
                    .add(new Element("feature").attr("var", NS)));
            case NS + "#blocking" -> {
                Set<String> myRooms = blockedRooms.computeIfAbsent(me, k -> new HashSet<>());
                Set<String> myUsers = blockedUsers.computeIfAbsent(me, k -> new HashSet<>());
                if (!set) {
                    Element r = new Element("query", q.ns);
                    myRooms.forEach(jid -> r.add(new Element("room").attr("action", "deny").text(jid)));
                    myUsers.forEach(jid -> r.add(new Element("user").attr("action", "deny").text(jid)));
                    server.reply(s, iq, r);
                    return;
                }
                for (Element item : q.children()) {
                    Set<String> list = item.name.equals("room") ? myRooms : myUsers;
                    String jid = item.name.equals("room") ? item.text().trim().toLowerCase() : Server.norm(item.text().trim());
                    if ("deny".equals(item.attr("action"))) {
                        list.add(jid);
                    } else {
                        list.remove(jid);
                    }
                }
                server.reply(s, iq, null);
            }
            default -> server.error(s, iq, "cancel", "service-unavailable", null);
        }
    }
}
