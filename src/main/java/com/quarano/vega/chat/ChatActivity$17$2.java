package com.quarano.vega.chat;

import com.quarano.vega.ui.exceptions.ExceptionConsumer;
import com.quarano.vega.utils.logging.Log;

/**
 * Error handler passed to onContactAdded. It only logs, so the UI is not told of the failure.
 */
class ChatActivity$17$2 implements ExceptionConsumer {
    final ChatActivity$17 outer;

    ChatActivity$17$2(ChatActivity$17 task) {
        this.outer = task;
    }

    public void accept(Exception e) {
        Log.e(ChatActivity.TAG, e.getMessage(), e);
    }
}
