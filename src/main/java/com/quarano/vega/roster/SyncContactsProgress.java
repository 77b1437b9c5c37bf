/*
 * Serializable snapshot of contact-sync progress built by three factories: hide (no bar, not
 * finished), finished (finished set, bar flag left false) and syncProgress (bar shown). needRebind
 * stays false unless a caller sets it.
 */
package com.quarano.vega.roster;

import java.io.Serializable;

public class SyncContactsProgress implements Serializable {
    /**
     * Boxed so that null can mean no known percentage, which syncProgress sets.
     */
    public Double percentage;
    public boolean shouldShowProgress = false;
    public boolean finished = false;
    public boolean needRebind = false;

    public static SyncContactsProgress hide() {
        SyncContactsProgress contactSync = new SyncContactsProgress();
        contactSync.finished = false;
        contactSync.shouldShowProgress = false;
        return contactSync;
    }

    public static SyncContactsProgress finished() {
        SyncContactsProgress contactSync = new SyncContactsProgress();
        contactSync.finished = true;
        return contactSync;
    }

    public static SyncContactsProgress syncProgress() {
        SyncContactsProgress contactSync = new SyncContactsProgress();
        contactSync.percentage = null;
        contactSync.shouldShowProgress = true;
        return contactSync;
    }
}
