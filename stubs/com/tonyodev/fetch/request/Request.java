// Stand-in for com.tonyodev.fetch.request.Request (Fetch 1.x, not served): a URL to download into
// a file.
package com.tonyodev.fetch.request;

import java.io.File;

public final class Request {
    private final String url;
    private final String filePath;

    public Request(String url, String dirPath, String fileName) {
        this.url = url;
        this.filePath = new File(dirPath, fileName).getAbsolutePath();
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }
}
