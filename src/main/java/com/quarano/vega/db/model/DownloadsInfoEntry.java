/*
 * A plain Serializable bean with getters and setters and no checks, so it stores whatever type,
 * url or ids a caller sets. Unset fields keep the Java defaults: 0 for the numbers and null for
 * the strings.
 */
package com.quarano.vega.db.model;

import java.io.Serializable;

/**
 * Links a message to a running transfer: type is "mediaDownload" (downloadId is the downloader's
 * id) or "mediaUpload" (uploadId names the upload).
 */
public class DownloadsInfoEntry implements Serializable {

    /**
     * This row's own key, separate from messageId, which points at the message the transfer
     * belongs to.
     */
    private long id;
    private long messageId;
    private long downloadId;
    private String type;
    private String url;
    private String uploadId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }
}
