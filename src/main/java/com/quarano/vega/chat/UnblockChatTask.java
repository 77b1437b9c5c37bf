/*
 * Mirrors blocking: in the background it unblocks a direct contact or a MUC by bare JID, clears
 * the activity's blocked flag, and on the UI thread relabels the menu item to block and shows a
 * toast. Unlike blocking, it leaves the add-contact panel alone and then runs an optional
 * follow-up action.
 */
package com.quarano.vega.chat;

import android.os.AsyncTask;
import android.widget.Toast;

import com.quarano.vega.R;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.utils.logging.Log;

import rx.functions.Action0;

class UnblockChatTask extends AsyncTask<Void, Void, Void> {
    final ChatActivity chatActivity;
    final Action0 postAction;

    UnblockChatTask(ChatActivity activity, Action0 postAction) {
        super();
        this.chatActivity = activity;
        this.postAction = postAction;
    }

    protected Void doInBackground(Void... params) {
        try {
            if (this.chatActivity.chatEntry.getType() == ChatEntry.ChatTypeEnum.DIRECT) {
                this.chatActivity.vegaService.getRosterRepository().unBlockContact(this.chatActivity.chatEntry.getBareJid());
            } else if (this.chatActivity.chatEntry.getType() == ChatEntry.ChatTypeEnum.MUC) {
                this.chatActivity.vegaService.getRosterRepository().unBlockMUC(this.chatActivity.chatEntry.getBareJid());
            }

            this.chatActivity.isChatBlocked = false;
            this.chatActivity.runOnUiThread(() -> {
                this.chatActivity.menu.findItem(R.id.item_block).setTitle(R.string.block);
                Toast.makeText(this.chatActivity.getApplicationContext(), R.string.chat_unblocked, Toast.LENGTH_SHORT).show();
            });
            // Runs on this background thread right after the UI update is queued, so it may run
            // before the relabel and toast appear. It is skipped when null or when the unblock
            // throws.
            if (this.postAction != null) {
                this.postAction.call();
            }
        } catch (Exception e) {
            Log.e(ChatActivity.TAG, e.getMessage(), e);
        }

        return null;
    }
}
