package com.quarano.vega.preferences.profile.status;

import java.io.Serializable;
import java.util.Date;

/**
 * A status message the user can pick again, with the time it was last used. The list is sorted by
 * that time, newest first.
 */
public class PersistedStatusEntry implements Serializable {

    private long id;
    private String status;
    private Date lastTimeUsed;

    public PersistedStatusEntry() {
    }

    public PersistedStatusEntry(String status, Date lastTimeUsed) {
        this.status = status;
        this.lastTimeUsed = lastTimeUsed;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getLastTimeUsed() {
        return lastTimeUsed;
    }

    public void setLastTimeUsed(Date lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }
}
