/*
 * Serializable record linking a jid to phone contact ids: contactId, rawContactId and dataId, each
 * of which may be null. Equality and hash cover id, jid, contactId and rawContactId but not
 * dataId, so two records that differ only in dataId are equal.
 */
package com.quarano.vega.db.model;

import java.io.Serializable;

public class Jid2PhoneSyncDetails implements Serializable {

    private long id;
    private String jid;
    private Long contactId;
    private Long rawContactId;
    private Long dataId;

    /**
     * Each field that may be null is compared null-safely: two nulls match, while null against a
     * value does not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Jid2PhoneSyncDetails that = (Jid2PhoneSyncDetails) o;

        if (id != that.id) {
            return false;
        }
        if (jid != null ? !jid.equals(that.jid) : that.jid != null) {
            return false;
        }
        if (contactId != null ? !contactId.equals(that.contactId) : that.contactId != null) {
            return false;
        }
        return rawContactId != null ? rawContactId.equals(that.rawContactId) : that.rawContactId == null;

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, in the same order. The long id is folded to an int by
        // XOR of its halves, then each field's hash is mixed in with factor 31, with a null field
        // adding 0.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (jid != null ? jid.hashCode() : 0);
        result = 31 * result + (contactId != null ? contactId.hashCode() : 0);
        result = 31 * result + (rawContactId != null ? rawContactId.hashCode() : 0);
        return result;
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

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public Long getRawContactId() {
        return rawContactId;
    }

    public void setRawContactId(Long rawContactId) {
        this.rawContactId = rawContactId;
    }

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }
}
