/*
 * Contact picker that adds the chosen contacts as members of an existing group chat, passed in the
 * intent under "chatEntry". Before the shared bootstrap fills the list, current members go into
 * excludeList so they never appear. Open chats are left out entirely. The save menu item calls
 * addMembers, which sends one member-affiliation update per selected JID and then closes the
 * screen.
 */
package com.quarano.vega.roster.contacts;

import android.os.Bundle;
import android.view.MenuItem;

import com.quarano.vega.R;
import com.quarano.vega.VegaService;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MUCOccupantEntry;
import com.quarano.vega.utils.logging.Log;

import java.util.List;

import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;

public class AddMembersActivity extends ContactsSelectionActivity {

    protected ChatEntry chatEntry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.add_members));

        chatEntry = (ChatEntry) getIntent().getSerializableExtra("chatEntry");
        // A missing chat ends the screen at once; finishing inside onCreate makes Android skip
        // onStart and go to onDestroy.
        if (chatEntry == null) {
            Log.e("AddMembersActivity", "Chat is null. Stopping.");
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
        return R.menu.menu_create_muc_activity;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.app_bar_save:
                addMembers();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Overridden as empty so the base loadChats, which lists open chats, never runs here.
     */
    @Override
    protected void loadChats() {
    }

    @Override
    public boolean isShowOpenChats() {
        return false;
    }

    private void addMembers() {
        // With no selection or no bound service nothing is sent, but the screen still finishes
        // below.
        if (adapter.getParticipants().size() > 0 && getVegaService() != null) {
            try {
                // Updates go out one JID at a time; an exception ends the loop, so JIDs after the
                // failing one are not added while earlier ones stay added.
                for (String userJid : adapter.getParticipants()) {
                    getVegaService().getMessengerService().updateMUCParticipant(
                            chatEntry, (EntityBareJid) JidCreate.bareFrom(userJid), MUCLightAffiliation.member
                    );
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        finish();
    }

    @Override
    protected void bootstrap(VegaService vegaService) {
        // Members must be excluded before super.bootstrap loads the roster and starts the
        // listeners, since both consult excludeList.
        List<MUCOccupantEntry> mucMembers = vegaService.getMessengerService().getMucMembers(chatEntry);
        for (MUCOccupantEntry mucMember : mucMembers) {
            excludeList.add(mucMember.getJid());
        }
        
        super.bootstrap(vegaService);
    }
}
