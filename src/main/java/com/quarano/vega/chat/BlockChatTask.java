/*
 * Blocks the current chat in the background: a direct chat blocks the contact and a MUC blocks the
 * room, both by bare JID. It then marks the activity blocked and, on the UI thread, relabels the
 * block menu item to unblock, hides the add-contact panel and shows a toast. An exception from the
 * block call is logged and leaves the flag and UI unchanged.
 */
package com.quarano.vega.chat;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.quarano.vega.R;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.utils.logging.Log;

class BlockChatTask extends AsyncTask<Void, Void, Void> {
    final ChatActivity chatActivity;

    BlockChatTask(ChatActivity activity) {
        super();
        this.chatActivity = activity;
    }

    protected Void doInBackground(Void... params) {
        try {
            if (this.chatActivity.chatEntry.getType() == ChatEntry.ChatTypeEnum.DIRECT) {
                this.chatActivity.vegaService.getRosterRepository().blockContact(this.chatActivity.chatEntry.getBareJid());
            } else if (this.chatActivity.chatEntry.getType() == ChatEntry.ChatTypeEnum.MUC) {
                this.chatActivity.vegaService.getRosterRepository().blockMUC(this.chatActivity.chatEntry.getBareJid());
            }

            // Set even when the chat type is neither direct nor MUC, since no branch above rejects
            // other types.
            this.chatActivity.isChatBlocked = true;
            this.chatActivity.runOnUiThread(() -> {
                this.chatActivity.menu.findItem(R.id.item_block).setTitle(R.string.unblock);
                this.chatActivity.mAddNewContactPanel.setVisibility(View.GONE);
                Toast.makeText(this.chatActivity.getApplicationContext(), R.string.chat_blocked, Toast.LENGTH_SHORT).show();
            });
        } catch (Exception e) {
            Log.e(ChatActivity.TAG, e.getMessage(), e);
        }

        return null;
    }
}
