/*
 * Callback contract for reporting errors, either as a JSON message or an exception, with a
 * separate hook for secure-call failure.
 */
package com.quarano.vega.videoroom.videoroom;

import org.json.JSONObject;

public interface ErrorCallbacks {
    public void genericError(JSONObject message);

    public void genericError(Exception e);

    public void onSecureCallFailed(Exception e);
}
