/*
 * Drives the chat list screen end to end under Robolectric: registered peers send encrypted
 * one-to-one messages over XMPP, and the test checks the rows, previews and actions the device
 * shows. The send helper logs a peer in and fetches both certificates through IQ requests. It
 * wraps them in a proxied KeyProvider, encrypts a TextPayload and posts it as a JSON body holding
 * an id and a Base64 "encrypted" field. The menu helper opens a row's long-press menu and fires
 * one item by id, so pin, mute and delete run through the fragment's own handlers.
 */
package com.quarano.vega.fragment.chats;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.adapter.ChatHistoryRecyclerViewAdapter;
import com.quarano.vega.chat.ChatActivity;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.encryption.KeyProvider;
import com.quarano.vega.encryption.PublicSecretMessageEncryptionProvider;
import com.quarano.vega.messenger.payloads.TextPayload;
import com.quarano.vega.xmpp.stanzas.CertificateExchangeStanza;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        // Runs before every test, ahead of any Peer or Device set up inside it.
        Device.boot();
    }

    @Test
    public void messagesFromPeersShowAsRowsWithTheirTextAndTappingOneOpensThatChat() throws Exception {
        Peer bob = Peer.register(context, "5550600102");
        Peer carol = Peer.register(context, "5550600103");
        Device alice = Device.registered("5550600101", "Alice");
        // Three sends from two senders: Bob's two messages belong to one chat, so two rows are
        // expected rather than three.
        send(bob, "545550600101@messenger.example", "Hi Alice");
        send(carol, "545550600101@messenger.example", "Carol here");
        send(bob, "545550600101@messenger.example", "Are you there?");
        // they arrive while the main thread is busy: neither update may drop the other
        Thread.sleep(3000);

        // Both the newest message from Bob and Carol's only message must appear within the 15000
        // ms bound, so neither arrival may overwrite the other's row.
        assertTrue(alice.within(15000, () -> alice.shows("Are you there?") && alice.shows("Carol here")));
        RecyclerView list = alice.top().findViewById(R.id.chats_list);
        // Two rows, one per sender, even though three messages arrived.
        assertEquals(2, list.getChildCount());
        // Row 0 is Bob's chat, sorted first because "Are you there?" was sent last, and its
        // preview is that latest text.
        assertEquals("Are you there?", ((TextView) list.getChildAt(0).findViewById(R.id.chat_preview)).getText().toString());

        // Tapping the preview text opens the chat it belongs to; the next two checks confirm it is
        // Bob's chat by the intent extra.
        alice.act("tap Are you there?");
        assertTrue(alice.top() instanceof ChatActivity);
        assertEquals(bob.jid, alice.top().getIntent().getStringExtra(ChatActivityUtils.CHAT_JID));
        // every unread message is listed
        assertTrue(alice.within(5000, () -> alice.shows("Hi Alice") && alice.shows("Are you there?")));
    }

    @Test
    public void pinnedChatSortsFirstMuteMarksItDeleteRemovesTheRowAndSearchFiltersRows() throws Exception {
        Peer bob = Peer.register(context, "5550600202");
        Peer.register(context, "5550600203");
        Device alice = Device.registered("5550600201", "Alice");
        send(bob, "545550600201@messenger.example", "From Bob");
        assertTrue(alice.within(15000, () -> alice.shows("From Bob")));
        // Alice starts a chat with Carol herself by phone number; Carol never sends, so that chat
        // exists only through Alice's own outgoing message.
        alice.act("menu chat_by_phone").act("type phone_number +1 555 060 0203").act("tap Chat").act("wait 3000");
        alice.act("type message_input To Carol").act("tap send_message").act("wait 2000").act("back");
        RecyclerView list = alice.top().findViewById(R.id.chats_list);
        ChatHistoryRecyclerViewAdapter rows = (ChatHistoryRecyclerViewAdapter) list.getAdapter();
        // Both the received chat and the newly started one must be listed before the order is
        // checked.
        assertTrue(alice.within(15000, () -> list.getChildCount() == 2 && alice.shows("To Carol")));
        // newest first
        assertEquals("To Carol", rows.getItem(0).getPreview());

        // pin from the row's long-press menu: the pinned chat goes first, marked
        menu(alice, 1, ChatHistoryFragment.ITEM_PIN_ID);
        // Bob's chat was at position 1 before pinning; it must move to position 0 and report
        // isPinned, even though Carol's message is newer.
        assertTrue(alice.within(15000, () -> "From Bob".equals(rows.getItem(0).getPreview()) && rows.getItem(0).isPinned()));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.pinned).getVisibility());

        // mute for an hour
        menu(alice, 0, ChatHistoryFragment.ITEM_MUTE_ID);
        // The mute item opens a dialog of durations; clicking position 0 of its list picks the
        // first entry.
        AlertDialog mute = (AlertDialog) ShadowDialog.getLatestDialog();
        mute.getListView().performItemClick(null, 0, 0);
        // Only the pinned row at 0 is muted; the check on row 1 shows the mute did not spread to
        // the other chat.
        assertTrue(alice.within(15000, () -> rows.getItem(0).isMuted()));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.muted).getVisibility());
        assertFalse(rows.getItem(1).isMuted());

        // search keeps the rows whose name matches
        ChatEntry carol = rows.getItem(1);
        SearchView search = (SearchView) shadowOf(alice.top()).getOptionsMenu().findItem(R.id.app_bar_search).getActionView();
        // "0203" is expected to match only Carol's row, so the adapter drops to one item.
        search.setQuery("0203", false);
        assertTrue(alice.within(15000, () -> rows.getItemCount() == 1));
        assertEquals(carol.getJid(), rows.getItem(0).getJid());
        assertEquals(carol.getName(), ((TextView) row(list, 0).findViewById(R.id.contact_name)).getText().toString());
        // An empty query must bring back both rows.
        search.setQuery("", false);
        assertTrue(alice.within(15000, () -> rows.getItemCount() == 2));

        // delete, confirmed: the row is gone, and so is the chat
        menu(alice, 1, ChatHistoryFragment.ITEM_DELETE_ID);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the chat at position 1 leaves one row, and "To Carol" must no longer be shown.
        assertTrue(alice.within(15000, () -> list.getChildCount() == 1 && !alice.shows("To Carol")));
        // The chat must also be gone from the messenger service, not just hidden from the list.
        assertTrue(alice.within(15000, () -> ((VegaActivity) alice.top()).getVegaService().getMessengerService().getChatByJid(carol.getJid()) == null));
    }

    private static View row(RecyclerView list, int position) {
        // Only rows that are laid out have a view holder; a position off screen gives null here
        // and the caller fails.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the item of its context menu. */
    private static void menu(Device device, int position, int itemId) throws Exception {
        RecyclerView list = device.top().findViewById(R.id.chats_list);
        // A bare menu builder stands in for the long-press; createContextMenu lets the row's
        // registered listener fill it with the fragment's items.
        ContextMenuBuilder menu = new ContextMenuBuilder(device.top());
        row(list, position).createContextMenu(menu);
        MenuItem item = menu.findItem(itemId);
        // performIdentifierAction returns true only if some handler consumed the item, so an
        // unhandled id fails the test here.
        assertTrue(menu.performIdentifierAction(item.getItemId(), 0));
        // Leaves the device time to apply the chosen action before the caller checks its result.
        device.act("wait 500");
    }

    /** The peer sends text to jid, encrypted to jid's certificate and signed, as the app's wire format has it. */
    private static void send(Peer peer, String to, String text) throws Exception {
        // Each send logs the peer in again, so messages from one peer travel over separate
        // connections.
        AbstractXMPPConnection connection = peer.login(RuntimeEnvironment.getApplication(), "peer");
        CertificateExchangeStanza theirs = certificate(connection, to);
        // The recipient's certificate comes back as the stanza body and is parsed as X.509 from
        // its bytes.
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(theirs.getBody().getBytes()));
        // The sender's own certificate is fetched only for its id, which the key provider hands
        // back as the sender's identity.
        String myId = certificate(connection, peer.jid).getId();
        PublicSecretMessageEncryptionProvider crypto = new PublicSecretMessageEncryptionProvider();
        // A dynamic proxy answers just what encryption needs: getUserCertificate gives the
        // recipient's certificate, getMyPrivateKey gives the peer's private key, and every other
        // method returns the sender's certificate id.
        crypto.setKeyProvider((KeyProvider) Proxy.newProxyInstance(KeyProvider.class.getClassLoader(), new Class<?>[]{KeyProvider.class},
                (proxy, method, args) -> method.getName().equals("getUserCertificate") ? cert
                        : method.getName().equals("getMyPrivateKey") ? peer.keys.getPrivate() : myId));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The recipient's certificate id selects the key to encrypt for; the payload is the
        // TextPayload's JSON bytes.
        crypto.encrypt(new ByteArrayInputStream(new TextPayload(text).toJson().getBytes()), out, theirs.getId(), null);
        Message message = new Message(JidCreate.entityBareFrom(to), Message.Type.chat);
        // The body carries the stanza id next to the Base64 ciphertext, encoded with NO_WRAP so no
        // line breaks enter the JSON.
        message.setBody(new JSONObject().put("id", message.getStanzaId())
                .put("encrypted", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)).toString());
        connection.sendStanza(message);
    }

    private static CertificateExchangeStanza certificate(AbstractXMPPConnection connection, String jid) throws Exception {
        // Sends a certificate request for jid and blocks until the reply arrives; the reply is
        // cast to the stanza type directly.
        return (CertificateExchangeStanza) connection.sendIqRequestAndWaitForResponse(CertificateExchangeStanza.getCertificateRequest(null, jid));
    }
}
