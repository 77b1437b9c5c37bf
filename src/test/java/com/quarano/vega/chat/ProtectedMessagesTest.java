/*
 * Tests how the app shows received messages that carry protection fields. Each test has
 * Device.receive deliver a payload JSON from another registered number. It then opens that chat by
 * phone and checks the screen or the stored entry. PIN, place and time locks keep the text hidden
 * until their condition holds. A destroy_after message disappears from the screen and the
 * database. A forwarded PIN-locked message reaches its new receiver still locked. The entry helper
 * returns null once a stored message is gone.
 */
package com.quarano.vega.chat;

import android.Manifest;
import android.content.Context;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.device.Bob;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.encryption.AES256Provider;
import com.quarano.vega.messenger.payloads.MessagePayload;

import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Messages another client locks with a PIN, a place or a time, or sends to self-destruct. */
@RunWith(RobolectricTestRunner.class)
public class ProtectedMessagesTest {
    /**
     * Expected labels and toasts are read from this context's string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    @Test
    public void pinLockedMessageStaysLockedWithAWrongPinAndOpensWithTheRightOne() throws Exception {
        Device alice = Device.registered("5551300001", "Alice");
        alice.receive("5551300002", "{\"text\":\"Secret\",\"pinCode\":\"1234\"}");
        chatByPhone(alice, "+1 555 130 0002");
        String locked = context.getString(R.string.messagePinLockedExplanation);
        // The locked explanation shows in place of the text until the right PIN is entered.
        assertTrue(alice.within(20000, () -> alice.shows(locked)));

        // A wrong PIN leaves the message locked and raises the wrong-PIN toast checked next.
        alice.act("tap lockedMessageText").act("type pincode 9999");
        assertEquals(context.getString(R.string.error_wrong_message_pincode), ShadowToast.getTextOfLatestToast());
        alice.act("type pincode 1234");
        // Both checks are needed: the text appears and the lock explanation is gone.
        assertTrue(alice.within(5000, () -> alice.shows("Secret") && !alice.shows(locked)));
    }

    @Test
    public void gpsLockedMessageOpensInsideItsRadiusOnly() throws Exception {
        Device alice = Device.registered("5551300011", "Alice");
        alice.receive("5551300012", "{\"text\":\"Treasure\",\"gps_lock\":{\"lat\":52.52,\"long\":13.405,\"radius\":100}}");
        chatByPhone(alice, "+1 555 130 0012");
        // The label is formatted with the same radius of 100 that the payload carries.
        assertTrue(alice.within(20000, () -> alice.shows(context.getString(R.string.lock_radius_label, 100))));
        // Location permission is granted before the tap, since the lock screen reads the device
        // location.
        Device.grant(Manifest.permission.ACCESS_FINE_LOCATION);

        alice.act("tap imageView");
        assertTrue(alice.top() instanceof GPSLocationActivity);
        // 0.01 degrees of latitude is about 111 km × 0.01 ≈ 1.1 km, far outside the 100 m radius.
        Device.locate(52.53, 13.405); // about 1.1 km away
        alice.act("wait 1500");
        // Still on the lock screen after the wait, so a point outside the radius does not open the
        // message.
        assertTrue(alice.top() instanceof GPSLocationActivity);
        // 0.0002 degrees is about 111 km × 0.0002 ≈ 22 m, inside the 100 m radius.
        Device.locate(52.5202, 13.405); // about 22 m away
        assertTrue(alice.within(10000, () -> alice.top() instanceof ChatActivity && alice.shows("Treasure")));
    }

    @Test
    public void timeBombMessageIsGoneFromChatAndDatabaseAfterItsTime() throws Exception {
        Device alice = Device.registered("5551300021", "Alice");
        Message sent = alice.receive("5551300022", "{\"text\":\"Burn after reading\",\"destroy_after\":10}");
        chatByPhone(alice, "+1 555 130 0022");
        assertTrue(alice.within(20000, () -> alice.shows("Burn after reading")));
        // Within the wait the text leaves the screen, and entry returning null shows the stored
        // row was deleted too.
        assertTrue(alice.within(30000, () -> !alice.shows("Burn after reading") && entry(alice, sent.getStanzaId()) == null));
    }

    @Test
    public void scheduledMessageIsHiddenBeforeItsTimeAndShownAfter() throws Exception {
        Device alice = Device.registered("5551300031", "Alice");
        // The appear time is 15 s ahead, which falls inside the 20 s wait below.
        Date appear = new Date(System.currentTimeMillis() + 15000);
        Message sent = alice.receive("5551300032", "{\"text\":\"Happy birthday\",\"appear_date\":\""
                + com.google.gson.internal.bind.util.ISO8601Utils.format(appear, true) + "\"}");
        assertTrue(alice.within(20000, () -> entry(alice, sent.getStanzaId()) != null));
        // Before the chat is opened, the screen shows the scheduled preview instead of the text.
        assertTrue(alice.shows(context.getString(R.string.scheduled_message_preview)));
        chatByPhone(alice, "+1 555 130 0032");
        assertFalse(alice.shows("Happy birthday"));

        assertTrue(alice.within(20000, () -> alice.shows("Happy birthday")));
        // This confirms the text was first seen after its appear time, not early.
        assertTrue(new Date().after(appear));
    }

    @Test
    public void forwardedPinLockedMessageStaysLockedForItsNewReceiver() throws Exception {
        Device alice = Device.registered("5551300041", "Alice");
        Message sent = alice.receive("5551300042", "{\"text\":\"Secret\",\"pinCode\":\"1234\"}");
        // carol is a second scripted peer, and the forward is sent to her.
        Bob carol = new Bob(Peer.register(context, "5551300043"));
        // carol has received nothing yet, so her target JID is set to the device's first account
        // name before she sends.
        carol.aliceJid = android.accounts.AccountManager.get(context).getAccounts()[0].name;
        carol.send(alice, Bob.payload("{\"text\":\"Hi\"}"));
        // Waits until the PIN-locked message is stored, since the forward intent needs its entry.
        assertTrue(alice.within(20000, () -> entry(alice, sent.getStanzaId()) != null));

        alice.open(ChatActivityUtils.createForwardIntent(context, carol.peer.jid, entry(alice, sent.getStanzaId())));
        // carol decrypts what the app sent her with her own key.
        MessagePayload forwarded = carol.decrypt(carol.next(alice));
        assertTrue(forwarded.isPincodeProtected());
        // The forward carries no plain text, only the protected data and its salt.
        assertEquals(null, forwarded.getText());
        byte[] opened = AES256Provider.decode("1234", android.util.Base64.decode(forwarded.getPincodeSalt(), 0),
                android.util.Base64.decode(forwarded.getProtectedData(), 0));
        // Opening the data with salt and PIN "1234" yields the original payload, the same way
        // Bob.pinLocked builds it.
        assertEquals("Secret", MessagePayload.fromJson(new String(opened)).getText());
    }

    /**
     * Returns null when no stored message has this stanza id, for example after a time bomb
     * removed it.
     */
    private static MessageEntry entry(Device device, String stanzaId) {
        return ((VegaActivity) device.top()).getVegaService().getMessengerService().getMessageByStanzaId(stanzaId);
    }

    /** Opens the chat from the Chats tab's menu, by phone number. */
    private static void chatByPhone(Device device, String number) throws Exception {
        device.act("menu chat_by_phone").act("type phone_number " + number).act("tap Chat");
        // Waits until the chat activity is on top and bound to its service before any helper reads
        // through it.
        assertTrue(device.within(20000, () -> device.top() instanceof ChatActivity && ((VegaActivity) device.top()).getVegaService() != null));
    }
}
