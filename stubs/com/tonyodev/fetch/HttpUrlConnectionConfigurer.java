// Stand-in for com.tonyodev.fetch.HttpUrlConnectionConfigurer (Fetch 1.x, not served): lets the app
// set up each download connection before it is opened.
package com.tonyodev.fetch;

import java.net.HttpURLConnection;

public interface HttpUrlConnectionConfigurer {
    void configure(HttpURLConnection connection);
}
