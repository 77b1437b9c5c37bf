package com.quarano.vega.utils.network;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Prepares the connections that upload and download media files, before anything is sent.
 * Chosen by BuildConfig.CONNECTION_STRATEGY.
 */
public interface ConnectionStrategy {
    void configureUploadFilesConnection(HttpURLConnection connection, Context context) throws IOException;

    void configureDownloadFilesConnection(HttpsURLConnection connection, Context context) throws IOException;
}
