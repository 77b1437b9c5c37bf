// Stand-in for com.tonyodev.fetch.Fetch (Fetch 1.x, not served): downloads files over
// HttpURLConnection (HTTPS for this app's URLs) on background threads and reports progress and the
// end of each download to the listeners on the main thread, as Fetch's broadcasts arrive (a removal
// at once). Downloads are kept for the process, shared by every Fetch instance; any network is used.
// Statuses: 900 queued, 901 downloading, 903 done, 904 error, 905 removed.
package com.tonyodev.fetch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tonyodev.fetch.listener.FetchListener;
import com.tonyodev.fetch.request.Request;
import com.tonyodev.fetch.request.RequestInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Fetch {
    private static final String TAG = "Fetch";
    private static final int STATUS_QUEUED = 900;
    private static final int STATUS_DOWNLOADING = 901;
    private static final int STATUS_DONE = 903;
    private static final int STATUS_ERROR = 904;
    private static final int STATUS_REMOVED = 905;

    private static int concurrentDownloadsLimit = 1;
    private static long onUpdateInterval = 2000;
    private static boolean logging;
    private static HttpUrlConnectionConfigurer connectionConfigurer;
    private static ExecutorService executor;
    private static long lastId;
    private static final Map<Long, Download> downloads = new ConcurrentHashMap<>();
    private static final List<FetchListener> listeners = new CopyOnWriteArrayList<>();

    private final List<FetchListener> ownListeners = new ArrayList<>();

    private Fetch() {
    }

    /**
     * The context is not used, whereas Fetch 1.x keeps its downloads in a database and runs them
     * in a download service.
     */
    public static Fetch newInstance(Context context) {
        return new Fetch();
    }

    public static void setHttpUrlConnectionConfigurer(HttpUrlConnectionConfigurer configurer) {
        connectionConfigurer = configurer;
    }

    public void addFetchListener(FetchListener listener) {
        ownListeners.add(listener);
        listeners.add(listener);
    }

    /**
     * Detaches this instance's listeners; the downloads go on.
     */
    public void release() {
        listeners.removeAll(ownListeners);
        ownListeners.clear();
    }

    public long enqueue(Request request) {
        Download download;
        synchronized (Fetch.class) {
            // Ids grow with the clock, so they do not repeat those of an earlier run.
            lastId = Math.max(lastId + 1, System.currentTimeMillis());
            download = new Download(lastId, request.getUrl(), request.getFilePath());
            if (executor == null) {
                executor = Executors.newFixedThreadPool(concurrentDownloadsLimit, new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "Fetch");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
            }
        }
        downloads.put(download.id, download);
        executor.execute(download);
        return download.id;
    }

    public RequestInfo get(long id) {
        Download download = downloads.get(id);
        return download == null ? null : download.info();
    }

    /**
     * Stops the download if it is still going (listeners hear 905), forgets it and deletes its file.
     */
    public void remove(long id) {
        Download download = downloads.get(id);
        if (download == null) {
            return;
        }
        boolean active;
        synchronized (download) {
            active = download.status == STATUS_QUEUED || download.status == STATUS_DOWNLOADING;
            if (active) {
                download.status = STATUS_REMOVED;
            }
        }
        if (active) {
            notifyListeners(download);
        }
        downloads.remove(id);
        new File(download.filePath).delete();
    }

    private static void notifyListeners(Download download) {
        long remaining = download.fileSize >= 0 ? download.fileSize - download.downloaded : -1;
        for (FetchListener listener : listeners) {
            listener.onUpdate(download.id, download.status, download.progress, download.fileSize, remaining, download.error);
        }
    }

    /** From the download's thread, as Fetch's download service broadcasts it: the listeners hear on the main thread. */
    private static void postToListeners(Download download) {
        long remaining = download.fileSize >= 0 ? download.fileSize - download.downloaded : -1;
        long id = download.id, fileSize = download.fileSize;
        int status = download.status, progress = download.progress, error = download.error;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (FetchListener listener : listeners) {
                listener.onUpdate(id, status, progress, fileSize, remaining, error);
            }
        });
    }

    private static final class Download implements Runnable {
        final long id;
        final String url;
        final String filePath;
        volatile int status = STATUS_QUEUED;
        volatile int progress;
        volatile long downloaded;
        volatile long fileSize = -1;
        volatile int error = -1;

        Download(long id, String url, String filePath) {
            this.id = id;
            this.url = url;
            this.filePath = filePath;
        }

        RequestInfo info() {
            return new RequestInfo(id, status, url, filePath, progress, fileSize, error);
        }

        @Override
        public void run() {
            synchronized (this) {
                if (status != STATUS_QUEUED) {
                    return;
                }
                status = STATUS_DOWNLOADING;
            }
            if (logging) {
                Log.d(TAG, "Downloading " + id + " " + url);
            }
            int result;
            try {
                result = download();
            } catch (IOException e) {
                if (logging) {
                    Log.w(TAG, "Download " + id + " failed", e);
                }
                // A failed connection leaves the error at -1, while Fetch 1.x reports a specific
                // negative error constant, for example for an unknown host or a timeout.
                result = STATUS_ERROR;
            }
            synchronized (this) {
                // Removed meanwhile: the listeners have been told already.
                if (status != STATUS_DOWNLOADING) {
                    return;
                }
                status = result;
            }
            postToListeners(this);
        }

        private int download() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connectionConfigurer != null) {
                    connectionConfigurer.configure(connection);
                }
                int code = connection.getResponseCode();
                if (code / 100 != 2) {
                    // The HTTP status itself becomes the error here, where Fetch 1.x reports one
                    // of its own negative error constants instead.
                    error = code;
                    return STATUS_ERROR;
                }
                fileSize = connection.getContentLengthLong();
                File file = new File(filePath);
                file.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long lastUpdate = System.currentTimeMillis();
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (status != STATUS_DOWNLOADING) {
                            return STATUS_REMOVED;
                        }
                        out.write(buffer, 0, read);
                        downloaded += read;
                        if (fileSize > 0) {
                            progress = (int) (downloaded * 100 / fileSize);
                        }
                        long now = System.currentTimeMillis();
                        if (now - lastUpdate >= onUpdateInterval) {
                            lastUpdate = now;
                            postToListeners(this);
                        }
                    }
                }
                fileSize = downloaded;
                progress = 100;
                return STATUS_DONE;
            } finally {
                connection.disconnect();
            }
        }
    }

    public static final class Settings {

        private int concurrentDownloadsLimit = Fetch.concurrentDownloadsLimit;
        private long onUpdateInterval = Fetch.onUpdateInterval;
        private boolean logging = Fetch.logging;

        public Settings(Context context) {
        }

        public Settings setConcurrentDownloadsLimit(int limit) {
            this.concurrentDownloadsLimit = limit;
            return this;
        }

        public Settings setOnUpdateInterval(long intervalMs) {
            this.onUpdateInterval = intervalMs;
            return this;
        }

        /**
         * Downloads use any network.
         */
        public Settings setAllowedNetwork(int network) {
            // The network argument is ignored, unlike the library, where it limits downloads to
            // the chosen network type.
            return this;
        }

        public Settings enableLogging(boolean enabled) {
            this.logging = enabled;
            return this;
        }

        /**
         * The download limit takes effect for the first download of the process.
         */
        public void apply() {
            Fetch.concurrentDownloadsLimit = concurrentDownloadsLimit;
            Fetch.onUpdateInterval = onUpdateInterval;
            Fetch.logging = logging;
        }
    }
}
