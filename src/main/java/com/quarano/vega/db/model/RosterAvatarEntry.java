package com.quarano.vega.db.model;

import java.io.Serializable;

/**
 * The avatar URL stored for one jid. A null url means the contact has no avatar.
 */
public class RosterAvatarEntry implements Serializable {

    private long id;
    private String jid;
    private String url;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
