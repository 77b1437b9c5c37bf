/*
 * Serializable record of one group-chat occupant: jid, name, owning chat id, avatar, MUC Light
 * affiliation and last presence. It also holds a roster entry that is marked transient and so is
 * dropped on serialization. copyState lets one entry take the display fields of another, and
 * equality and hash use only id and jid.
 */
package com.quarano.vega.db.model;

import java.io.Serializable;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class MUCOccupantEntry implements Serializable {

    private long id;
    private String jid;
    private String name;
    private long chatId;
    private RosterAvatarEntry avatar;
    private MUCLightAffiliation affiliation;
    private Presence presence;
    /**
     * Transient, so after deserialization this is null until setRosterEntry is called again.
     */
    private transient RosterEntry rosterEntry;

    public RosterEntry getRosterEntry() {
        return rosterEntry;
    }

    public void setRosterEntry(RosterEntry rosterEntry) {
        this.rosterEntry = rosterEntry;
    }

    /**
     * Copies only avatar, name and jid; id, chatId, affiliation, presence and rosterEntry keep
     * this entry's values. Because jid is copied, equals and hashCode can change, so an entry
     * should not be changed this way while it sits in a hash-based collection.
     */
    public void copyState(MUCOccupantEntry occupantEntry) {
        this.avatar = occupantEntry.getAvatar();
        this.name = occupantEntry.getName();
        this.jid = occupantEntry.getJid();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MUCOccupantEntry entry = (MUCOccupantEntry) o;
        if (id != entry.id) {
            return false;
        }
        return jid != null ? jid.equals(entry.jid) : entry.jid == null;
    }

    @Override
    public int hashCode() {
        // Folds the long id by XOR of its halves and mixes in the jid hash with factor 31, with a
        // null jid adding 0. These are the same fields that equals compares.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (jid != null ? jid.hashCode() : 0);
        return result;
    }

    /**
     * Uses bareFrom rather than entityBareFrom, so a bare jid without a local part is accepted
     * too; a stringprep failure is rethrown unchecked.
     */
    public BareJid getBareJid() {
        try {
            return JidCreate.bareFrom(jid);
        } catch (XmppStringprepException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "MUCOccupantEntry{" +
                "id=" + id +
                ", jid='" + jid + '\'' +
                ", name='" + name + '\'' +
                ", chatId=" + chatId +
                ", affiliation=" + affiliation +
                '}';
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RosterAvatarEntry getAvatar() {
        return avatar;
    }

    public void setAvatar(RosterAvatarEntry avatar) {
        this.avatar = avatar;
    }

    public MUCLightAffiliation getAffiliation() {
        return affiliation;
    }

    public void setAffiliation(MUCLightAffiliation affiliation) {
        this.affiliation = affiliation;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public Presence getPresence() {
        return presence;
    }

    public void setPresence(Presence presence) {
        this.presence = presence;
    }
}
