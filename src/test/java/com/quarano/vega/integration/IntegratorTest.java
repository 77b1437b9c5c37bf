/*
 * Robolectric tests that drive a registered device with act command strings to deliver VIEW
 * intents, one a web chat link and one a contacts Data row, then poll with within until the
 * expected activity is on top. Device.boot runs before each test, and a Peer is registered first
 * so its JID exists. vegaRow reads the Contacts provider to find the row the sync adapter wrote
 * for that JID.
 */
package com.quarano.vega.integration;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.quarano.vega.MainActivity;
import com.quarano.vega.chat.ChatActivity;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.sync.ContactsSyncAdapterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Links and intents from other apps that open the app at a chat or a call. */
@RunWith(RobolectricTestRunner.class)
public class IntegratorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        // Runs before every test, ahead of any Peer.register or Device call the tests make.
        Device.boot();
    }

    @Test
    public void chatLinkWithALocalpartOpensThatChatWithTheTextAndAnUnregisteredUserIsRefused() throws Exception {
        Peer bob = Peer.register(context, "5551700102");
        Device alice = Device.registered("5551700101", "Alice");
        // The link carries only the part of the JID before '@', so for name@host it is name; the
        // chat is still expected to open with the full JID in the chatJid extra.
        String localpart = bob.jid.substring(0, bob.jid.indexOf('@'));

        alice.act("intent VIEW https://vega.quarano.com/chat/" + localpart + "?message=hi");
        assertTrue(alice.within(10000, () -> alice.top() instanceof ChatActivity));
        assertEquals(bob.jid, alice.top().getIntent().getStringExtra("chatJid"));
        // The message query parameter is expected to end up as the text of the chat's input field.
        assertEquals("hi", ((android.widget.EditText) alice.top().findViewById(com.quarano.vega.R.id.message_input)).getText().toString());

        // No peer in this test registered this number, so no chat should open and MainActivity is
        // expected on top instead.
        alice.act("intent VIEW https://vega.quarano.com/chat/15551700199?message=hi");
        assertTrue(alice.within(10000, () -> alice.top() instanceof MainActivity));
    }

    @Test
    public void vegaRowOfTheContactsAppOpensTheChat() throws Exception {
        Peer bob = Peer.register(context, "5551700112");
        Device.addContact("Bob", "+1 555 170 0112");
        Device alice = Device.registered("5551700111", "Alice").act("allow");
        // The row appears only after a contacts sync, so the test waits up to 60 seconds for
        // vegaRow to find it.
        assertTrue(alice.syncContacts(60000, () -> vegaRow(bob.jid) > 0));
        long row = vegaRow(bob.jid);

        // the contacts app opens the row with the app that owns its MIME type
        alice.act("intent VIEW " + ContactsContract.Data.CONTENT_URI + "/" + row + " " + ContactsSyncAdapterService.CONTACT_MESSAGE_MIME_TYPE);
        assertTrue(alice.within(10000, () -> alice.top() instanceof ChatActivity));
        assertEquals(bob.jid, alice.top().getIntent().getStringExtra("chatJid"));
    }

    /** The id of the Vega message row the sync adapter wrote for this JID, or -1. */
    private long vegaRow(String jid) {
        try (Cursor rows = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.MIMETYPE
                + " = ? AND " + ContactsContract.Data.DATA1 + " = ?", new String[]{ContactsSyncAdapterService.CONTACT_MESSAGE_MIME_TYPE, jid}, null)) {
            // Only the first match is used; with no match moveToNext is false and -1 comes back,
            // which the caller's > 0 check treats as not yet synced.
            return rows.moveToNext() ? rows.getLong(rows.getColumnIndex(ContactsContract.Data._ID)) : -1;
        }
    }
}
