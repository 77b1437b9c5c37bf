/*
 * Tests of the chat info screen, reached by tapping the chat title. They cover key verification by
 * QR code after a shared-key exchange, blocking and unblocking a user, and exporting a chat to a
 * zip announced by a notification. chatWithBob sets up each test: Bob registers, the app user
 * opens a chat and sends "Hi", and Bob fetches the user's certificate. The helpers read what the
 * app produced, such as stored messages, the export notification and the QR bitmap. Expected
 * values are rebuilt with the app's own hash, JSON and date formatting.
 */
package com.quarano.vega.chat.info;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.chat.ChatActivity;
import com.quarano.vega.db.model.KeyDetailsEntry;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.device.Bob;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.encryption.dh.BobDHExchangeState;
import com.quarano.vega.encryption.dh.BobDHKeyExchangeProvider;
import com.quarano.vega.messenger.payloads.TextPayload;
import com.quarano.vega.utils.DateUtils;
import com.quarano.vega.utils.NumberUtils;
import com.quarano.vega.utils.json.JsonUtils;
import com.quarano.vega.xmpp.dhkeys.DHKeyExchangeExtension;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatInfoTest {
    /**
     * Held as an Application because the export test needs its notification service as well as
     * string resources.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    @Test
    public void keyQrOfTheOtherPhoneScannedVerifiesAndAnotherKeysQrIsAMismatch() throws Exception {
        Device alice = Device.registered("5551200001", "Alice");
        Bob bob = chatWithBob(alice, "5551200002");
        // Bob's phone starts a shared-key exchange, as the app does on startDHKeyExchange
        BlockingQueue<DHKeyExchangeExtension> dh = new LinkedBlockingQueue<>();
        bob.connection.addSyncStanzaListener(stanza -> dh.add(stanza.getExtension(DHKeyExchangeExtension.ELEMENT, DHKeyExchangeExtension.NAMESPACE)),
                stanza -> stanza.getExtension(DHKeyExchangeExtension.ELEMENT, DHKeyExchangeExtension.NAMESPACE) != null);
        BobDHKeyExchangeProvider provider = new BobDHKeyExchangeProvider();
        // Bob serves as the provider's key provider, so the exchange uses his own key.
        provider.setKeyProvider(bob);
        BobDHExchangeState state = new BobDHExchangeState();
        String keyId = "bobkey1";
        // A null input yields the first outgoing phase. The loop runs while the provider still has
        // data to send and ends when processPhase returns null.
        byte[] out = provider.processPhase(state, null);
        // The first stanza is marked initiate. Every later one is marked process.
        DHKeyExchangeExtension.DHKeyExchangePhaseType type = DHKeyExchangeExtension.DHKeyExchangePhaseType.initiate;
        while (out != null) {
            // Addressed to the JID Bob learned when he received the app user's "Hi".
            Message message = new Message(JidCreate.entityBareFrom(bob.aliceJid), Message.Type.chat);
            message.addExtension(DHKeyExchangeExtension.forType(type, keyId, out));
            bob.connection.sendStanza(message);
            type = DHKeyExchangeExtension.DHKeyExchangePhaseType.process;
            DHKeyExchangeExtension reply = null;
            // Polls for the app's reply for up to 20 s, letting the app run for 100 ms between
            // polls.
            for (long end = System.currentTimeMillis() + 20000; reply == null && System.currentTimeMillis() < end; alice.act("wait 100")) {
                reply = dh.poll();
            }
            // The reply's Base64 payload feeds the next phase of Bob's side.
            out = provider.processPhase(state, Base64.decode(reply.getPayload(), Base64.DEFAULT));
        }
        // Bob's side of the shared secret. The app's QR code must be derived from the same value.
        byte[] secret = state.toFinished().getSecret();

        alice.act("tap chat_title_block").act("wait 1000").act("tap key_block").act("wait 1500");
        assertTrue(alice.top() instanceof ChatKeyDetailsActivity);
        // the fingerprint as text, and as the QR code Bob's phone scans: the same key
        assertTrue(((TextView) alice.top().findViewById(R.id.chatKeyId)).getText().length() > 40);
        ImageView barcode = alice.top().findViewById(R.id.barcode);
        assertTrue(alice.within(5000, () -> barcode.getDrawable() instanceof BitmapDrawable));
        // The decoded QR must equal one built from Bob's key id and secret, proving both phones
        // hold the same shared key.
        assertEquals(qr(keyId, secret), decode(((BitmapDrawable) barcode.getDrawable()).getBitmap()));

        alice.act("tap scan_code_block").act("wait 500");
        // A QR built from a different secret under the same key id must be rejected as a mismatch.
        alice.act("scan " + qr(keyId, "another secret".getBytes()));
        assertTrue(alice.within(3000, () -> alice.shows(context.getString(R.string.qr_code_verification_failed_important))));
        alice.act("scan " + qr(keyId, secret));
        assertTrue(alice.within(3000, () -> alice.shows(context.getString(R.string.chat_key_verified_success))));
        // After the successful scan the key details screen is still shown.
        assertNotNull(alice.top().findViewById(R.id.chatKeyId));
    }

    @Test
    public void blockedUsersMessageNeverReachesTheBlockerAndAfterUnblockingTheNextOneDoes() throws Exception {
        Device alice = Device.registered("5551200011", "Alice");
        Bob bob = chatWithBob(alice, "5551200012");
        // Collects the stanza ids of error-type messages coming back to Bob. This is how a refusal
        // of his message reaches him.
        Set<String> refused = ConcurrentHashMap.newKeySet();
        bob.connection.addSyncStanzaListener(stanza -> refused.add(stanza.getStanzaId()),
                stanza -> stanza instanceof Message && ((Message) stanza).getType() == Message.Type.error);

        alice.act("tap chat_title_block").act("wait 1000").act("tap block_chat");
        // The button label turning to unblock shows the block has taken effect.
        assertTrue(alice.within(10000, () -> alice.shows(context.getString(R.string.unblock))));
        Message blocked = bob.send(alice, new TextPayload("Let me in").toJson());
        assertTrue(alice.within(10000, () -> refused.contains(blocked.getStanzaId())));
        // Besides the error returned to Bob, nothing is stored for the blocked message.
        assertNull(message(alice, blocked.getStanzaId()));

        // unblocked from the settings' list of blocked users
        alice.act("back").act("back").act("wait 500").act("menu app_bar_settings").act("tap blocked_settings");
        RecyclerView list = alice.top().findViewById(R.id.blocked_list);
        // Bob's registered 5551200012 appears in the list formatted as "+1 555-120-0012".
        assertTrue(alice.within(5000, () -> alice.shows("+1 555-120-0012")));
        alice.act("tap unblock");
        // The list empties once the unblock is done, and only then does Bob send again.
        assertTrue(alice.within(20000, () -> list.getAdapter().getItemCount() == 0));
        Message after = bob.send(alice, new TextPayload("Hello again").toJson());
        assertTrue(alice.within(10000, () -> message(alice, after.getStanzaId()) != null));
    }

    @Test
    public void exportZipHoldsEachMessageWithSenderAndTimeAndDismissingTheNotificationDeletesIt() throws Exception {
        Device alice = Device.registered("5551200021", "Alice");
        Bob bob = chatWithBob(alice, "5551200022");
        alice.act("type message_input Second from Alice").act("tap send_message");
        // Keeping the stanza id lets the check below look up the stored timestamp of this message.
        String second = bob.next(alice).getStanzaId();
        Message fromBob = bob.send(alice, new TextPayload("Reply from Bob").toJson());
        assertTrue(alice.within(10000, () -> alice.shows("Reply from Bob")));

        alice.act("tap chat_title_block").act("wait 1000").act("tap export_chat");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE);
        // Waits for the export's ready notification, found by its delete intent.
        assertTrue(alice.within(10000, () -> ready(notifications) != null));
        // The shadow exposes the Intent inside the delete PendingIntent. Its "file" extra names
        // the zip.
        Intent dismissed = shadowOf(ready(notifications).deleteIntent).getSavedIntent();
        File zip = new File(dismissed.getStringExtra("file"));

        String text;
        try (ZipFile file = new ZipFile(zip)) {
            // Reads the whole first entry of the zip as the chat text.
            text = new String(file.getInputStream(file.entries().nextElement()).readAllBytes());
        }
        // Each line has the form "<time> - <sender>: <text>". Bob's lines use his formatted
        // number, and the user's own lines use "You".
        assertTrue(text, text.contains(time(alice, fromBob.getStanzaId()) + " - +1 555-120-0022: Reply from Bob\n"));
        assertTrue(text, text.contains(time(alice, second) + " - You: Second from Alice\n"));
        // The time of the opening "Hi" is not checked, because chatWithBob does not keep its
        // stanza id.
        assertTrue(text, text.contains(" - You: Hi\n"));

        // the user swipes the notification away: the system hands its delete intent to the receiver it names
        ((BroadcastReceiver) Class.forName(dismissed.getComponent().getClassName()).newInstance()).onReceive(context, dismissed);
        assertFalse(zip.exists());
    }

    /** The export's "ready" notification: the one that can be swiped away. */
    private static Notification ready(NotificationManager notifications) {
        // Returns null until such a notification exists, so the caller can poll.
        return shadowOf(notifications).getAllNotifications().stream().filter(n -> n.deleteIntent != null).findFirst().orElse(null);
    }

    /** What a camera reads off the QR code on screen (drawn on a transparent background). */
    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Transparent background pixels are all zeros, which would read as black. With alpha
            // as the test, alpha 0 becomes white and opaque modules become black.
            pixels[i] = Color.alpha(pixels[i]) < 128 ? Color.WHITE : Color.BLACK;
        }
        // ZXing binarizes the pixels, decodes the QR code and returns the text it holds.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    /**
     * Builds the QR text the app is expected to show. The app's own hash runs over the secret and
     * a key entry holding only the key id.
     */
    private static String qr(String keyId, byte[] secret) {
        KeyDetailsEntry key = new KeyDetailsEntry();
        key.setKeyId(keyId);
        byte[] hash = ChatKeyDetailsActivityFragment.Companion.calculateQRCodeHash(secret, key);
        // The hex hash is wrapped with the fixed first field "1" and serialized with the app's
        // gson, so the string matches exactly.
        return JsonUtils.gson.toJson(new ChatKeyQRPayload("1", keyId, NumberUtils.bytesToHex(hash)));
    }

    private static String time(Device device, String stanzaId) {
        // Uses the same formatter as the export, so the expected time string matches the zip's
        // text.
        return DateUtils.formatUIDateTime(RuntimeEnvironment.getApplication(), message(device, stanzaId).getTimestamp());
    }

    private static MessageEntry message(Device device, String stanzaId) {
        // Returns null when the app stored no message with this stanza id.
        return ((VegaActivity) device.top()).getVegaService().getMessengerService().getMessageByStanzaId(stanzaId);
    }

    /** Bob registers; Alice opens a chat with him by phone from the Chats tab and says hi. */
    private Bob chatWithBob(Device alice, String phone) throws Exception {
        Bob bob = new Bob(Peer.register(context, phone));
        // A fixed three-second wait lets the chat screen open before the check below.
        alice.act("menu chat_by_phone").act("type phone_number +1 " + phone).act("tap Chat").act("wait 3000");
        assertTrue(alice.top() instanceof ChatActivity);
        alice.act("type message_input Hi").act("tap send_message");
        // next also sets bob.aliceJid from the sender of "Hi".
        assertNotNull(bob.next(alice));
        // Caching the app user's certificate lets Bob's sends encrypt to it without fetching it
        // again.
        bob.aliceCert = bob.certificate(bob.aliceJid);
        return bob;
    }
}
