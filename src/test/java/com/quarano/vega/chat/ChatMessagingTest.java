/*
 * End-to-end chat tests under Robolectric. Each test registers the app user on a device and a
 * scripted peer, Bob, on the server. It opens a chat by phone number through the UI, then drives
 * the screen with act commands. It then checks what reaches Bob's connection and what the app
 * stores and shows. Bob's inbox and receipts collect the app's stanzas, so each side of the wire
 * can be checked. Polling with within, and the "wait" act, give the app's background work time to
 * finish. The status helper reads delivery states by stanza id.
 */
package com.quarano.vega.chat;

import android.content.Context;
import android.util.Base64;

import com.quarano.vega.VegaActivity;
import com.quarano.vega.db.model.MessageDeliveryStatusEnum;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Bob;
import com.quarano.vega.device.Peer;
import com.quarano.vega.encryption.KeyProvider;
import com.quarano.vega.encryption.PublicSecretMessageEncryptionProvider;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.TextPayload;
import com.quarano.vega.xmpp.receipts.DeliveryReceiptRead;
import com.quarano.vega.xmpp.stanzas.CertificateExchangeStanza;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.amp.AMPDeliverCondition;
import org.jivesoftware.smackx.amp.packet.AMPExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatMessagingTest {
    /**
     * Expected texts come from this context's string resources, so they match whatever the app
     * itself shows.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        // Runs before every test, ahead of any registration or login the tests below do.
        Device.boot();
    }

    @Test
    public void textTypedInChatReachesSecondUserEncryptedAndTheReplyIsShownDecrypted() throws Exception {
        // Each test in this file uses its own pair of numbers, so no two tests share an account on
        // the server.
        Device alice = Device.registered("5550300001", "Alice");
        Bob bob = new Bob(Peer.register(context, "5550300002"));
        // The number is typed as the user would, with country code and spaces, for Bob's
        // registered 5550300002.
        chatByPhone(alice, "+1 555 030 0002");
        // the camera left without a photo: the text goes as a text
        alice.act("tap attach").act("tap " + context.getString(com.quarano.vega.R.string.from_camera)).answer(android.app.Activity.RESULT_CANCELED, request -> null);
        // Waits until the cancelled camera leaves no image path. The send below then goes out as a
        // text rather than an image.
        assertTrue(alice.within(5000, () -> ((ChatActivity) alice.top()).mSelectedImagePath == null));
        alice.act("type message_input Hello Bob").act("tap send_message");

        // next also records the sender's bare JID in bob.aliceJid, which bob.send below needs as
        // its address.
        Message wire = bob.next(alice);
        // The wire body is JSON carrying an "id", and the typed text must not appear in it in the
        // clear.
        JSONObject body = new JSONObject(wire.getBody());
        assertTrue(body.has("id"));
        assertTrue(!wire.getBody().contains("Hello Bob"));
        // Only Bob's private key recovers the text, which shows it was encrypted to his
        // certificate.
        assertEquals("Hello Bob", bob.decrypt(wire).getText());

        // The reply is encrypted to the app user's certificate, the same way the app encrypts its
        // own messages.
        bob.send(alice, new TextPayload("Hello Alice").toJson());
        assertTrue(alice.within(20000, () -> alice.shows("Hello Alice")));

        // a colour for my messages and a wallpaper, chosen in the chat's info, show on return to the chat
        alice.act("tap chat_title_block").act("menu wallpaper").act("tap my_message_preview");
        ((android.view.ViewGroup) ((android.view.ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(com.thebluealliance.spectrum.R.id.palette)).getChildAt(0)).getChildAt(0).performClick(); // the first colour
        // Picks a wallpaper image, saves the chat info and goes back, so the chat screen is built
        // again with both settings.
        alice.act("tap image").act("menu app_bar_save").act("back");
        // Bubbles are compared by ConstantState, because each getDrawable call returns a new
        // Drawable object. Drawables loaded from the same resource share their constant state.
        assertTrue(alice.within(5000, () -> ((android.widget.ImageView) alice.top().findViewById(com.quarano.vega.R.id.chat_background)).getDrawable() != null
                && bubbles(alice).contains(alice.top().getResources().getDrawable(com.quarano.vega.R.drawable.bubble_out_8).getConstantState())));
    }

    @Test
    public void colourChosenForANewChatBeforeItsFirstMessageIsSaved() throws Exception {
        // Checks that the colour is saved even though no message exists yet in this chat to carry
        // it.
        Device alice = Device.registered("5550300051", "Alice");
        Bob bob = new Bob(Peer.register(context, "5550300052"));
        chatByPhone(alice, "+1 555 030 0052");
        alice.act("tap chat_title_block").act("menu wallpaper").act("tap my_message_preview");
        ((android.view.ViewGroup) ((android.view.ViewGroup) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                .findViewById(com.thebluealliance.spectrum.R.id.palette)).getChildAt(0)).getChildAt(0).performClick(); // the first colour
        // Gives the save time to reach the messenger service before the chat record is read.
        alice.act("wait 1000");
        // A colour of 0 counts as no colour chosen, so any non-zero value shows the choice was
        // stored.
        assertTrue(((VegaActivity) alice.top()).getVegaService().getMessengerService().getChatByJid(bob.peer.jid).getMyMessagesColor() != 0);
    }

    /**
     * Collects the background state of each message bubble in the chat history's current child
     * views. Only rows attached to the list at this moment are seen.
     */
    private static java.util.List<android.graphics.drawable.Drawable.ConstantState> bubbles(Device device) {
        android.view.ViewGroup list = device.top().findViewById(com.quarano.vega.R.id.chat_history);
        java.util.List<android.graphics.drawable.Drawable.ConstantState> found = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View bubble = list.getChildAt(i).findViewById(com.quarano.vega.R.id.message_widget);
            // Rows without a message widget, or whose widget has no background, are skipped rather
            // than counted.
            if (bubble != null && bubble.getBackground() != null) {
                found.add(bubble.getBackground().getConstantState());
            }
        }
        return found;
    }

    @Test
    public void sentMessageTurnsSentOnAmpNotifyThenDeliveredAndReadOnReceiptsAndNeverBack() throws Exception {
        Device alice = Device.registered("5550300011", "Alice");
        Bob bob = new Bob(Peer.register(context, "5550300012"));
        chatByPhone(alice, "+1 555 030 0012");
        alice.act("type message_input Status check").act("tap send_message");
        // The app stores its entry under the wire message's stanza id, which status looks up
        // below.
        String id = bob.next(alice).getStanzaId();
        // SENT must be reached before any receipt goes out, so each later step starts from a known
        // state.
        assertTrue(alice.within(20000, () -> status(alice, id) == MessageDeliveryStatusEnum.SENT));

        // A plain delivery receipt moves the message to DELIVERED, and the read receipt after it
        // moves it to SENDER_READ.
        bob.receipt(new DeliveryReceipt(id));
        assertTrue(alice.within(20000, () -> status(alice, id) == MessageDeliveryStatusEnum.DELIVERED));
        bob.receipt(new DeliveryReceiptRead(id, new Date()));
        assertTrue(alice.within(20000, () -> status(alice, id) == MessageDeliveryStatusEnum.SENDER_READ));
        // a late delivery receipt does not move a read message back
        bob.receipt(new DeliveryReceipt(id));
        // There is no state change to poll for here, so a fixed wait gives the late receipt time
        // to be handled.
        alice.act("wait 1500");
        assertEquals(MessageDeliveryStatusEnum.SENDER_READ, status(alice, id));

        // and the other way: the open chat acknowledges Bob's message as received, then read
        Message sent = bob.send(alice, new TextPayload("Seen?").toJson());
        // Bob's listener records the receipt extensions the app sends back as "received <id>" and
        // "read <id>".
        assertTrue(alice.within(20000, () -> bob.receipts.contains("received " + sent.getStanzaId())
                && bob.receipts.contains("read " + sent.getStanzaId())));
    }

    @Test
    public void messageSentWhileOfflineArrivesFromTheOfflineStoreOnReturn() throws Exception {
        Device alice = Device.registered("5550300021", "Alice");
        Bob bob = new Bob(Peer.register(context, "5550300022"));
        chatByPhone(alice, "+1 555 030 0022");
        alice.act("type message_input Hi").act("tap send_message");
        // Taking the first message sets aliceJid, which the later bob.send needs.
        bob.next(alice);

        ((VegaActivity) alice.top()).getVegaService().getConnectionFactory().getAuthenticatedConnection().disconnect();
        Message stored = bob.send(alice, new TextPayload("While you were away").toJson());
        // Bob's messages carry an AMP notify-on-stored rule. The "stored <id>" entry shows the
        // server kept this one for later delivery.
        assertTrue(alice.within(20000, () -> bob.receipts.contains("stored " + stored.getStanzaId())));

        // Leaving and reopening the chat brings the app back to a chat screen, where the stored
        // message must now appear.
        alice.act("back").act("wait 1000");
        chatByPhone(alice, "+1 555 030 0022");
        assertTrue(alice.within(20000, () -> alice.shows("While you were away")));
    }

    @Test
    public void emptyTextIsNotSent() throws Exception {
        Device alice = Device.registered("5550300031", "Alice");
        Bob bob = new Bob(Peer.register(context, "5550300032"));
        chatByPhone(alice, "+1 555 030 0032");
        // Typing no text and tapping send comes first. A whitespace-only text is then set straight
        // on the field.
        alice.act("type message_input").act("tap send_message");
        ((ChatActivity) alice.top()).mMessage.setText("  \n ");
        alice.act("tap send_message").act("wait 3000");
        // Nothing reached Bob for the empty text or for the whitespace-only one.
        assertNull(bob.inbox.poll());
        // The whitespace text stays in the field instead of being cleared, as a sent message would
        // be.
        assertEquals("  \n ", ((ChatActivity) alice.top()).mMessage.getText().toString());
    }

    @Test
    public void messageThatFailsToDecryptIsShownAsCorruptedOrEncrypted() throws Exception {
        Device alice = Device.registered("5550300041", "Alice");
        Bob bob = new Bob(Peer.register(context, "5550300042"));
        chatByPhone(alice, "+1 555 030 0042");
        // A first message lets Bob learn aliceJid before he sends anything.
        alice.act("type message_input Hi").act("tap send_message");
        bob.next(alice);

        // decrypts, but holds no message payload
        bob.send(alice, "not a payload");
        assertTrue(alice.within(20000, () -> alice.shows(context.getString(com.quarano.vega.R.string.corrupted_message))));
        // a Signal message that is not one: shown as encrypted, unreadable
        Message garbled = bob.send(alice, "CipherMessage", new byte[]{1, 2, 3});
        assertTrue(alice.within(20000, () -> alice.shows(context.getString(com.quarano.vega.R.string.messageEncryptedExplanation))));
        // Besides the explanation on screen, the entry is stored with ERROR_ENCRYPTION_RECEIVED.
        assertEquals(MessageDeliveryStatusEnum.ERROR_ENCRYPTION_RECEIVED, status(alice, garbled.getStanzaId()));
        // its signature does not verify: it stays waiting to be decrypted, not shown
        bob.tampered = true;
        Message tampered = bob.send(alice, new TextPayload("Tampered").toJson());
        // First waits until an entry for the tampered message exists at all.
        assertTrue(alice.within(20000, () -> status(alice, tampered.getStanzaId()) != null));
        alice.act("wait 2000");
        // Two seconds later it is still NEW_RECEIVED, so the app neither showed it nor marked it
        // as an error.
        assertEquals(MessageDeliveryStatusEnum.NEW_RECEIVED, status(alice, tampered.getStanzaId()));
    }

    /**
     * Returns null while no entry exists yet, so polling loops can call it before a message has
     * arrived.
     */
    private static MessageDeliveryStatusEnum status(Device device, String stanzaId) {
        MessageEntry entry = ((VegaActivity) device.top()).getVegaService().getMessengerService().getMessageByStanzaId(stanzaId);
        return entry == null ? null : entry.getDeliveryStatus();
    }

    /** Opens the chat from the Chats tab's menu, by phone number. */
    private static void chatByPhone(Device device, String number) throws Exception {
        // Each act step chains on the same device, in the order a user would tap through the menu.
        device.act("menu chat_by_phone").act("type phone_number " + number).act("tap Chat");
        // Waits until the chat is on top and bound to its service, since the helpers cast the top
        // activity and call getVegaService.
        assertTrue(device.within(20000, () -> device.top() instanceof ChatActivity && ((VegaActivity) device.top()).getVegaService() != null));
    }
}
