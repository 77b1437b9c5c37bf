/*
 * Reacts to a message send for the chat activity. Each sent entry reloads history downward and
 * re-enables the send button on the UI thread, then plays a beep and vibrates if the in-app sound
 * and vibrate preferences allow; both preferences default to on. An error logs and re-enables the
 * button without other feedback.
 */
package com.quarano.vega.chat;

import com.quarano.vega.db.HistoryDirectionEnum;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.utils.logging.Log;

import rx.Observer;

class SentMessageObserver implements Observer<MessageEntry> {
    final ChatActivity chatActivity;

    SentMessageObserver(ChatActivity activity) {
        this.chatActivity = activity;
    }

    public void onCompleted() {
    }

    /**
     * Re-enables send so the user can retry.
     */
    public void onError(Throwable e) {
        Log.e(ChatActivity.class.getName(), e.getMessage(), e);
        this.chatActivity.runOnUiThread(() -> {
            this.chatActivity.sendMessageButton.setEnabled(true);
        });
    }

    public void onNext(MessageEntry entry) {
        this.chatActivity.runOnUiThread(() -> {
            this.chatActivity.loadHistory(HistoryDirectionEnum.DOWN, true);
            this.chatActivity.sendMessageButton.setEnabled(true);
        });
        if (this.chatActivity.sharedPreferences.getBoolean("pref_in_app_sounds", true)) {
            this.chatActivity.callSounds.playSoundOnce("beep.m4a");
        }

        if (this.chatActivity.sharedPreferences.getBoolean("pref_in_app_vibrate", true)) {
            this.chatActivity.shortVibration();
        }

    }
}
