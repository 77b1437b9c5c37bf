package com.quarano.vega.db.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One stored key of a jid: keyType tells which kind ("DH", "v2_identity", "v2_session_state" and
 * so on), state holds the key material as stored, and active is 1 for the key in use, else 0.
 */
public class KeyDetailsEntry implements Serializable {

    private long id;
    private String jid;
    private String keyId;
    private String keyType;
    private byte[] state;
    private Date created;
    private int active;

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

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public byte[] getState() {
        return state;
    }

    public void setState(byte[] state) {
        this.state = state;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }
}
