/*
 * Drives the main tabs screen under Robolectric: tab switching, the contacts list and the phone's
 * contact sync, the chat-by-phone dialog, the calls filter and discover. Each test gets a fresh
 * Device.boot, then a Device for the user under test, and, where a second party is needed, a Peer
 * registered without screens through the sms-otp IQs. Because results arrive asynchronously,
 * checks wait on a condition through within or syncContacts, each given a limit in milliseconds.
 */
package com.quarano.vega.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.quarano.vega.R;
import com.quarano.vega.SingleFragmentActivity;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.adapter.ContactsListAdapter;
import com.quarano.vega.calls.CallTypeEnum;
import com.quarano.vega.chat.ChatActivity;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.CallHistoryEntry;
import com.quarano.vega.db.model.chat.Chattable;
import com.quarano.vega.db.model.chat.PhoneContactChattable;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.fragment.calls.CallsFilter;
import com.quarano.vega.messenger.MessengerService;
import com.quarano.vega.sync.ContactsSyncAdapterService;
import com.quarano.vega.xmpp.stanzas.RosterIq;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    /**
     * The same application context is passed to Peer's connection factory and used by vegaRows to
     * query the contacts provider.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, ahead of any Peer or Device the test creates.
     */
    @Before
    public void boot() {
        Device.boot();
    }

    /**
     * Walks the top activity's contacts adapter and returns the first phone contact whose name
     * equals name exactly, or null if none matches. Callers wait for the name to be shown first,
     * otherwise a null return fails on the next call.
     */
    private static PhoneContactChattable listed(Device device, String name) {
        ContactsListAdapter adapter = (ContactsListAdapter) ((RecyclerView) device.top().findViewById(R.id.contacts_list)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Chattable item = adapter.getItem(i);
            if (item instanceof PhoneContactChattable && name.equals(((PhoneContactChattable) item).getName())) {
                return (PhoneContactChattable) item;
            }
        }
        return null;
    }

    @Test
    public void tabsOpenAndContactsInBothPhonesAreListedAfterSyncButAnUnregisteredNumberIsNot() throws Exception {
        // Bob registers as +1 5550400102 and logs in so that he can add Alice to his roster before
        // Alice's device exists.
        Peer bob = Peer.register(context, "5550400102");
        AbstractXMPPConnection connection = bob.login(context, "bob");
        RosterIq bobsContacts = new RosterIq();
        // Type set makes this IQ a roster change rather than a query.
        bobsContacts.setType(IQ.Type.set);
        bobsContacts.addContactToAdd("Alice", "545550400101@messenger.example");
        // nextResultOrThrow blocks until the server answers, so Bob's roster entry exists before
        // Alice registers; an error reply or a timeout throws.
        connection.createStanzaCollectorAndSend(new StanzaIdFilter(bobsContacts), bobsContacts).nextResultOrThrow();
        // Bob's phone-book number, once the spaces are removed, is the number he registered with;
        // no one in this test registers Carol's number.
        Device.addContact("Bob", "+1 555 040 0102");
        Device.addContact("Carol", "+1 555 040 0199");

        Device alice = Device.registered("5550400101", "Alice").act("allow");
        ViewPager pager = alice.top().findViewById(R.id.viewpager);
        alice.act("tap CALLS");
        // The asserted indices give the page order CHATS 0, CONTACTS 1, CALLS 2.
        assertEquals(2, pager.getCurrentItem());
        alice.act("tap CHATS");
        assertEquals(0, pager.getCurrentItem());
        alice.act("tap CONTACTS");
        assertEquals(1, pager.getCurrentItem());

        assertTrue(alice.within(10000, () -> alice.shows("Bob") && alice.shows("Carol")));
        PhoneContactChattable listedBob = listed(alice, "Bob");
        // Bob is matched to exactly one jid, his own; Carol is listed only as a plain phone
        // contact.
        assertTrue(listedBob.isVegaContact());
        assertEquals(List.of(bob.jid), listedBob.getJids());
        assertFalse(listed(alice, "Carol").isVegaContact());

        // the phone's sync manager runs the app's sync adapter: the registered contact gets Vega rows in the phone's contacts
        assertTrue(alice.syncContacts(60000, () -> vegaRows(ContactsSyncAdapterService.CONTACT_MESSAGE_MIME_TYPE, bob.jid) == 1));
        // Once the message row has appeared, Bob's call row is expected to be there already,
        // exactly once.
        assertEquals(1, vegaRows(ContactsSyncAdapterService.CONTACT_CALL_MIME_TYPE, bob.jid));
        // Carol's jid, built from her unregistered number, must get no message row.
        assertEquals(0, vegaRows(ContactsSyncAdapterService.CONTACT_MESSAGE_MIME_TYPE, "15550400199@messenger.example"));
    }

    /**
     * Counts the contacts Data rows whose MIMETYPE and DATA1 equal the arguments;
     * try-with-resources closes the cursor.
     */
    private int vegaRows(String mimetype, String jid) {
        try (Cursor rows = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.DATA1 + " = ?", new String[]{mimetype, jid}, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void chatByPhoneOpensTheChatOfARegisteredUserAndReportsAnUnknownNumber() throws Exception {
        // Only Dave's number is registered, so the dialog has one number it can resolve and one it
        // must reject.
        Peer dave = Peer.register(context, "5550400202");
        Device alice = Device.registered("5550400201", "Alice");

        shadowOf(alice.top()).clickMenuItem(R.id.chat_by_phone);
        alice.act("wait 500");
        // The dialog opened by the menu item is the latest one shown, found after the 500 ms wait.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText number = dialog.findViewById(R.id.phone_number);
        number.setText("+1 555 040 0299");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An unregistered number sets an error on the field, and the dialog stays open so that the
        // same dialog can be reused below.
        assertTrue(alice.within(10000, () -> number.getError() != null));
        assertEquals(context.getString(R.string.user_not_registered), number.getError().toString());
        assertTrue(dialog.isShowing());

        number.setText("+1 555 040 0202");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(alice.within(10000, () -> alice.top() instanceof ChatActivity));
        // The opened chat is addressed by the CHAT_JID extra, which must be Dave's jid from
        // registration.
        assertEquals(dave.jid, alice.top().getIntent().getStringExtra(ChatActivityUtils.CHAT_JID));
    }

    @Test
    public void callsFilterGivesOnlyMissedCallsWhenAsked() throws Exception {
        Device alice = Device.registered("5550400301", "Alice");
        MessengerService messenger = ((VegaActivity) alice.top()).getVegaService().getMessengerService();
        // Calls are written straight into the history, one answered and one not, with no real call
        // placed.
        messenger.saveOrUpdateCall(call("15550400302@messenger.example", true));
        messenger.saveOrUpdateCall(call("15550400303@messenger.example", false));

        alice.act("tap CALLS");
        RecyclerView calls = alice.top().findViewById(R.id.calls_list);
        assertTrue(alice.within(5000, () -> calls.getChildCount() == 2));
        List<CallHistoryEntry> missed = messenger.loadCallsHistory(CallsFilter.MISSED, null);
        // MISSED keeps only the unanswered call, 15550400303, while ALL returns both.
        assertEquals(1, missed.size());
        assertEquals("15550400303@messenger.example", missed.get(0).getJid());
        assertEquals(2, messenger.loadCallsHistory(CallsFilter.ALL, null).size());
    }

    @Test
    public void discoverListsTheUsersOwnCard() throws Exception {
        Device alice = Device.registered("5550400501", "Alice");
        alice.act("menu app_bar_discover");
        assertTrue(alice.within(5000, () -> alice.top() instanceof SingleFragmentActivity));
        RecyclerView cards = alice.top().findViewById(R.id.search_results);
        assertTrue(alice.within(5000, () -> cards.getChildCount() > 0));
        android.widget.TextView name = cards.getChildAt(0).findViewById(R.id.name);
        assertEquals("Alice", name.getText().toString().trim());
        // After a further second the adapter still holds one card, so Alice's own card is the only
        // result.
        alice.act("wait 1000");
        assertEquals(1, cards.getAdapter().getItemCount());
    }

    /**
     * Builds an incoming direct audio call timestamped now; its session id is derived from the
     * jid, so the two calls in the filter test have different ids.
     */
    private static CallHistoryEntry call(String jid, boolean answered) {
        CallHistoryEntry call = new CallHistoryEntry();
        call.setJid(jid);
        call.setParticipants(jid);
        call.setType(CallTypeEnum.DIRECT);
        call.setTimestamp(new Date());
        call.setVideo(false);
        call.setAnswered(answered);
        call.setIncoming(true);
        call.setSessionId("session-" + jid);
        return call;
    }
}
