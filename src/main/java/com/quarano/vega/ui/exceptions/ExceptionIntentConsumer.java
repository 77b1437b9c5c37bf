/*
 * Hands each accepted exception on as a broadcast: an Intent with the configured action carries
 * the exception as a Serializable extra, and any Exception while building or sending it is logged
 * and swallowed, so accept itself doesn't rethrow.
 */
package com.quarano.vega.ui.exceptions;

import android.content.Context;
import android.content.Intent;

import com.quarano.vega.utils.logging.Log;

@Deprecated
public class ExceptionIntentConsumer implements ExceptionConsumer {

    /**
     * Extra key receivers must use to read the exception back.
     */
    private String exceptionParameterName = "vega.app.exception";
    private String actionName;
    private Context context;

    public ExceptionIntentConsumer(String actionName, Context context) {
        this.actionName = actionName;
        this.context = context;
    }

    @Override
    public void accept(Exception e) {
        try {
            Intent intent = new Intent(actionName);
            intent.putExtra(exceptionParameterName, e);
            context.sendBroadcast(intent);
        } catch (Exception ex) {
            Log.e("ExceptionConsumer", ex.getMessage(), ex);
        }
    }
}
