// Stand-in for com.tonyodev.fetch.request.RequestInfo (Fetch 1.x, not served): the state of a
// download when it was asked for. Progress is in percent, the file size is -1 while unknown and the
// error is the HTTP status of a refused download (-1 if none).
package com.tonyodev.fetch.request;

public final class RequestInfo {
    private final long id;
    private final int status;
    private final String url;
    private final String filePath;
    private final int progress;
    private final long fileSize;
    private final int error;

    public RequestInfo(long id, int status, String url, String filePath, int progress, long fileSize, int error) {
        this.id = id;
        this.status = status;
        this.url = url;
        this.filePath = filePath;
        this.progress = progress;
        this.fileSize = fileSize;
        this.error = error;
    }

    public int getStatus() {
        return status;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getProgress() {
        return progress;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getError() {
        return error;
    }

    @Override
    public String toString() {
        return "RequestInfo{id=" + id + ", status=" + status + ", progress=" + progress + ", fileSize=" + fileSize
                + ", error=" + error + ", url=" + url + ", filePath=" + filePath + "}";
    }
}
