package com.quarano.vega.chat;

import android.os.AsyncTask;

/**
 * Deletes the current chat, then closes the activity. If deleteChat throws, finish is not reached.
 */
class ChatActivity$8 extends AsyncTask<Void, Void, Void> {
    final ChatActivity chatActivity;

    ChatActivity$8(ChatActivity activity) {
        super();
        this.chatActivity = activity;
    }

    protected Void doInBackground(Void... params) {
        this.chatActivity.getVegaService().getMessengerService().deleteChat(this.chatActivity.chatEntry);
        this.chatActivity.finish();
        return null;
    }
}
