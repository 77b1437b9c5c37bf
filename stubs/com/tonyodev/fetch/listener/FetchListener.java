// Stand-in for com.tonyodev.fetch.listener.FetchListener (Fetch 1.x, not served): told of download
// progress (status 901, at the update interval) and of the end of a download (903 done, 904 error,
// 905 removed).
package com.tonyodev.fetch.listener;

public interface FetchListener {
    void onUpdate(long id, int status, int progress, long fileSize, long fileRemainingBytes, int error);
}
