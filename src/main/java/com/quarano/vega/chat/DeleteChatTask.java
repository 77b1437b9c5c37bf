/*
 * Deletes the activity's current chat through the messenger service in the background, then
 * finishes the activity once the delete call returns.
 */
package com.quarano.vega.chat;

import android.os.AsyncTask;

class DeleteChatTask extends AsyncTask<Void, Void, Void> {
    final ChatActivity chatActivity;

    DeleteChatTask(ChatActivity activity) {
        super();
        this.chatActivity = activity;
    }

    protected Void doInBackground(Void... params) {
        this.chatActivity.getVegaService().getMessengerService().deleteChat(this.chatActivity.chatEntry);
        this.chatActivity.finish();
        return null;
    }
}
