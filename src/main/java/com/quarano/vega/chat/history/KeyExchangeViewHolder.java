/*
 * Shows one line of text for a key-exchange message, telling whether the contact's identity key
 * changed or new encryption keys were made.
 */
package com.quarano.vega.chat.history;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.KeyExchangePayload;
import com.quarano.vega.messenger.payloads.MessagePayload;

public class KeyExchangeViewHolder extends RecyclerView.ViewHolder {
    TextView keyExchangeNote;

    public KeyExchangeViewHolder(View itemView) {
        super(itemView);
        keyExchangeNote = (TextView) itemView.findViewById(R.id.key_exchange_note);
    }
    public void bind( Context context, MessageEntry messageEntry){
        MessagePayload messagePayload = messageEntry.getOrParseMessagePayload();
        if (messagePayload instanceof KeyExchangePayload) {
            // Calling equals on the literal makes a null secret type safe; it and every other
            // value show the new-keys text. A payload that is not a key exchange leaves the text
            // from the last bind.
            if ("identityChanged".equals(
                    ((KeyExchangePayload) messagePayload).getSecretType())) {
                keyExchangeNote.setText(R.string.contact_identity_key_changed);
            } else {
                keyExchangeNote.setText(R.string.new_encryption_keys_have_been_generated);
            }
        }
    }
}
