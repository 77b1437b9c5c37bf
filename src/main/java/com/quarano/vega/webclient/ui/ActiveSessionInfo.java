/*
 * Serializable record of a session's browser string and a last-seen long value; browser starts
 * null and lastSeen 0 until their setters are called.
 */
package com.quarano.vega.webclient.ui;

import java.io.Serializable;

public class ActiveSessionInfo implements Serializable {
    private String browser;
    private long lastSeen;

    public String getBrowser() {
        return browser;
    }

    public void setBrowser(String browser) {
        this.browser = browser;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }
}
