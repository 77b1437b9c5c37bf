package com.quarano.vega.db.model;

import java.io.Serializable;

import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * A roster contact as stored locally. type holds the name of the roster item type, e.g. "both".
 * The avatar is not a column of its own; the repository loads it by jid.
 */
public class PersistedRosterEntry implements Serializable {

    private long id;
    private String jid;
    private String name;
    private String type;
    private RosterAvatarEntry avatar;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public RosterAvatarEntry getAvatar() {
        return avatar;
    }

    public void setAvatar(RosterAvatarEntry avatar) {
        this.avatar = avatar;
    }

    /**
     * A jid that fails XMPP stringprep is rethrown unchecked as a RuntimeException.
     */
    public EntityBareJid getBareJid() {
        try {
            return JidCreate.entityBareFrom(jid);
        } catch (XmppStringprepException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "PersistedRosterEntry{id=" + id + ", jid=" + jid + ", name=" + name + ", type=" + type + "}";
    }
}
