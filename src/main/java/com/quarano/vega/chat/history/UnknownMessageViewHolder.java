/*
 * Row holder for messages with no specific kind. It adds nothing, so only the shared binding in
 * CommonMessageViewHolder runs.
 */
package com.quarano.vega.chat.history;

import android.support.annotation.NonNull;
import android.view.View;

import com.quarano.vega.db.model.ChatEntry;

public class UnknownMessageViewHolder extends CommonMessageViewHolder {
    public UnknownMessageViewHolder(@NonNull View itemView, String chatId, ChatEntry chatEntry) {
        super(itemView, chatId, chatEntry);
    }
}
