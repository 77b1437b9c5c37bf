/*
 * Watches the contact-add stream from ActivityResultTask and ignores each emitted entry. On
 * completion it re-fetches the chat entry so it reflects the new contact, then on the UI thread
 * rebuilds the action bar and hides the add-contact panel. Errors from the stream or from the
 * refresh are only logged.
 */
package com.quarano.vega.chat;

import android.view.View;

import com.quarano.vega.db.model.PersistedRosterEntry;
import com.quarano.vega.utils.logging.Log;

import rx.Observer;

class ContactAddedObserver implements Observer<PersistedRosterEntry> {
    final ActivityResultTask outer;

    ContactAddedObserver(ActivityResultTask task) {
        this.outer = task;
    }

    public void onCompleted() {
        try {
            // Replaces chatEntry by looking up, or starting, a direct chat with the same JID.
            this.outer.chatActivity.chatEntry = this.outer.chatActivity.getVegaService().getMessengerService().getChatOrStartDirect(this.outer.chatActivity.chatEntry.getJid());
            this.outer.chatActivity.runOnUiThread(() -> {
                this.outer.chatActivity.initActionBar();
                this.outer.chatActivity.mAddNewContactPanel.setVisibility(View.GONE);
            });
        } catch (Exception e) {
            Log.e(ChatActivity.TAG, e.getMessage(), e);
        }

    }

    public void onError(Throwable e) {
        Log.e(ChatActivity.TAG, e.getMessage(), e);
    }

    public void onNext(PersistedRosterEntry entry) {
    }
}
