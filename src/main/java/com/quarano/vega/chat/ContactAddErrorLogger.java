/*
 * Error sink for contact adds started by ActivityResultTask; it only logs under the chat
 * activity's tag and does not use the task it holds.
 */
package com.quarano.vega.chat;

import com.quarano.vega.ui.exceptions.ExceptionConsumer;
import com.quarano.vega.utils.logging.Log;

class ContactAddErrorLogger implements ExceptionConsumer {
    final ActivityResultTask outer;

    ContactAddErrorLogger(ActivityResultTask task) {
        this.outer = task;
    }

    public void accept(Exception e) {
        Log.e(ChatActivity.TAG, e.getMessage(), e);
    }
}
