package com.quarano.vega.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import rx.functions.Action1;

/**
 * Sends a multipart/form-data request. The connection is opened by the constructor so the caller
 * can set the method and headers; initWriting starts the body, each addFilePart writes one part
 * and finish closes the body and checks the response code.
 */
public class MultipartUtility {
    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private final HttpURLConnection urlConnection;
    private OutputStream outputStream;
    private PrintWriter writer;

    public MultipartUtility(String requestURL, String charset) throws IOException {
        this.charset = charset;
        boundary = "===" + System.currentTimeMillis() + "===";
        urlConnection = (HttpURLConnection) new URL(requestURL).openConnection();
        urlConnection.setUseCaches(false);
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    public HttpURLConnection getUrlConnection() {
        return urlConnection;
    }

    /**
     * Opens the request body. Headers can no longer change after this.
     */
    public void initWriting() throws IOException {
        outputStream = urlConnection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * Writes one file part; the content comes from the writer action, which gets the raw body
     * stream.
     */
    public void addFilePart(String fieldName, String fileName, String contentType, Action1<OutputStream> contentWriter) throws IOException {
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName)
                .append("\"; filename=\"").append(fileName).append("\"").append(LINE_FEED);
        writer.append("Content-Type: ").append(contentType).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.flush();

        contentWriter.call(outputStream);
        outputStream.flush();

        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the body and waits for the response. Any status other than 2xx throws.
     */
    public void finish() throws IOException {
        writer.append("--").append(boundary).append("--").append(LINE_FEED);
        writer.close();

        int status;
        try {
            status = urlConnection.getResponseCode();
        } finally {
            urlConnection.disconnect();
        }
        if (status < 200 || status >= 300) {
            throw new IOException("Upload failed with HTTP status " + status);
        }
    }
}
