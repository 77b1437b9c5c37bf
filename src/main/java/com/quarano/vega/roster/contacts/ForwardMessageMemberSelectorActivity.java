/*
 * Single-select picker that forwards the message passed in the intent under "MessageEntry" to the
 * tapped chat or contact. Each tap first goes through the base click handler, which returns early
 * because multi-select is off. It then starts a forward intent for the tapped JID and finishes
 * this screen. A missing message ends the screen during onCreate.
 */
package com.quarano.vega.roster.contacts;

import android.os.Bundle;

import com.quarano.vega.R;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.db.model.chat.OpenChatChattable;
import com.quarano.vega.db.model.chat.PhoneContactChattable;
import com.quarano.vega.utils.logging.Log;

public class ForwardMessageMemberSelectorActivity extends ContactsSelectionActivity {

    private MessageEntry messageEntry;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        messageEntry = (MessageEntry) getIntent().getSerializableExtra("MessageEntry");
        if (messageEntry == null) {
            Log.e("ForwardContactSelector", "Message is null. Stopping.");
            finish();
            return;
        }
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_add_members;
    }

    @Override
    protected int getMenuResourceId() {
        return R.menu.menu_forward_message;
    }

    @Override
    public void onOpenChatClick(OpenChatChattable openChatChattable) {
        // The base handler returns at once because isMultiSelect is false, so no strip is touched.
        super.onOpenChatClick(openChatChattable);

        startActivity(ChatActivityUtils.createForwardIntent(
                getApplicationContext(),
                openChatChattable.getChatEntry().getJid(),
                messageEntry
        ));
        // Finishing removes the picker, so going back from the forwarded chat skips it.
        finish();
    }

    @Override
    public void onVegaContactClick(PhoneContactChattable vegaContactChattable) {
        super.onVegaContactClick(vegaContactChattable);

        startActivity(ChatActivityUtils.createForwardIntent(
                getApplicationContext(),
                vegaContactChattable.getPersistedRosterEntry().getJid(),
                messageEntry
        ));
        finish();
    }

    @Override
    public boolean isMultiSelect() {
        return false;
    }
}
