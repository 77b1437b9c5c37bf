/*
 * Links a stored row id to a contact id, a raw contact id and a version number, with equality
 * based on the ids alone.
 */
package com.quarano.vega.db.model;

import java.io.Serializable;

public class RawContactSyncDetails implements Serializable {
    private long id;
    private Long contactId;
    /**
     * The fields are boxed, so a missing value can be null rather than 0.
     */
    private Integer version;
    private Long rawContactId;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RawContactSyncDetails that = (RawContactSyncDetails) o;

        // version is left out, so two records that differ only in version are equal; the boxed ids
        // are compared with equals, and two nulls match.
        if (id != that.id) return false;
        if (contactId != null ? !contactId.equals(that.contactId) : that.contactId != null)
            return false;
        if (rawContactId != null ? !rawContactId.equals(that.rawContactId) : that.rawContactId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mirrors equals by hashing id, contactId and rawContactId, with null hashing as 0.
        int result = (int) (id ^ (id >>> 32));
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

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Long getRawContactId() {
        return rawContactId;
    }

    public void setRawContactId(Long rawContactId) {
        this.rawContactId = rawContactId;
    }
}
