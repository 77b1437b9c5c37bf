/*
 * Gives media upload and download connections an SSL socket factory built from the bundled trust
 * store. Both configure methods go through getSocketFactory, which builds the factory on the first
 * call and keeps it in socketFactory for later calls. A failed build leaves the field null, so the
 * next call tries again.
 */
package com.quarano.vega.utils.network;

import android.content.Context;

import com.quarano.vega.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Media connections trust only the certificates in the app's bundled trust store
 * (res/raw/truststore, loaded the same way ConnectionFactoryImpl loads it for XMPP). A plain
 * http upload connection is left as it is.
 */
public class TrustStoreConnectionStrategy implements ConnectionStrategy {
    private SSLSocketFactory socketFactory;

    @Override
    public void configureUploadFilesConnection(HttpURLConnection connection, Context context) throws IOException {
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(getSocketFactory(context));
        }
    }

    @Override
    public void configureDownloadFilesConnection(HttpsURLConnection connection, Context context) throws IOException {
        connection.setSSLSocketFactory(getSocketFactory(context));
    }

    /**
     * Synchronized so that two threads configuring connections at once cannot both build the
     * factory; the null check and the assignment happen under the same lock.
     */
    private synchronized SSLSocketFactory getSocketFactory(Context context) throws IOException {
        if (socketFactory == null) {
            InputStream is = context.getResources().openRawResource(R.raw.truststore);
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(is, "TRUSTSTORE_PASSWORD".toCharArray());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // The null key manager array means the client presents no certificate of its own.
                // The trust managers come only from the loaded store, so a server chain not rooted
                // in it fails the handshake.
                sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
                socketFactory = sslContext.getSocketFactory();
            } catch (GeneralSecurityException e) {
                // Wrapped so that key store and TLS failures fit the IOException that the
                // interface methods declare.
                throw new IOException(e);
            } finally {
                // Runs on success and on failure alike, so the resource stream is closed in both
                // cases.
                is.close();
            }
        }
        return socketFactory;
    }
}
