/*
 * Sends content into the app as another app's share intent would, and checks that it reaches the
 * chosen contact. It also forwards a received message from one chat to a second contact. Each peer
 * is registered and listed in the address book before the device registers, and the device then
 * allows access and waits before contacts are picked by name. Each check decrypts the next message
 * the device sent to a peer and compares its text or type.
 */
package com.quarano.vega.roster.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.quarano.vega.chat.ChatActivity;
import com.quarano.vega.chat.ImageSendActivity;
import com.quarano.vega.device.Bob;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.MessagePayloadTypeEnum;
import com.quarano.vega.messenger.payloads.TextPayload;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Content shared from other apps and messages forwarded to another chat. */
@RunWith(RobolectricTestRunner.class)
public class ShareForwardTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    @Test
    public void sharedTextGoesToThePickedContact() throws Exception {
        Bob bob = new Bob(Peer.register(context, "5551700502"));
        // The address-book number carries the registered digits, so the picker lists the peer
        // under this name.
        Device.addContact("Bob", "+1 555 170 0502");
        Device alice = Device.registered("5551700501", "Alice").act("allow").act("wait 2000");

        // The SEND intent with a text extra opens the member picker; after a contact is chosen,
        // the text waits in the chat until send is tapped.
        alice.act("intent SEND text/plain TEXT=Look at this").act("wait 1000");
        assertTrue(alice.top() instanceof ShareMessageMemberSelectorActivity);
        alice.act("tap Bob").act("wait 2000");
        assertTrue(alice.top() instanceof ChatActivity);
        alice.act("tap send_message");
        assertEquals("Look at this", bob.decrypt(bob.next(alice)).getText());
    }

    @Test
    public void sharedImageGoesToThePickedContact() throws Exception {
        Bob bob = new Bob(Peer.register(context, "5551700512"));
        Device.addContact("Bob", "+1 555 170 0512");
        Device alice = Device.registered("5551700511", "Alice").act("allow").act("wait 2000");
        File image = new File(context.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A blank 16-pixel PNG is enough here, because only the message type is checked at the
            // other end.
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // After the contact is picked, an image share opens the image send screen rather than the
        // chat.
        alice.act("intent SEND image/png STREAM=" + Uri.fromFile(image)).act("tap Bob").act("wait 2000");
        assertTrue(alice.top() instanceof ImageSendActivity);
        alice.act("tap fab");
        MessagePayload sent = bob.decrypt(bob.next(alice));
        assertEquals(MessagePayloadTypeEnum.IMAGE, sent.getType());
    }

    @Test
    public void forwardedMessageArrivesAtTheSecondContact() throws Exception {
        Bob bob = new Bob(Peer.register(context, "5551700602"));
        Bob carol = new Bob(Peer.register(context, "5551700603"));
        Device.addContact("Bob", "+1 555 170 0602");
        Device.addContact("Carol", "+1 555 170 0603");
        Device alice = Device.registered("5551700601", "Alice").act("allow").act("wait 2000");
        // The peer needs the device user's JID to address its message.
        bob.aliceJid = ((com.quarano.vega.VegaActivity) alice.top()).getVegaService().getCurrentUserJid();

        bob.send(alice, new TextPayload("Pass it on").toJson());
        alice.act("tap CHATS");
        // Waits until the incoming message has created a chat listed under the sender's name.
        assertTrue(alice.within(20000, () -> alice.shows("Bob")));
        alice.act("tap Bob").act("wait 2000");
        assertTrue(alice.within(10000, () -> alice.shows("Pass it on")));
        // a long press on the message opens its menu
        alice.act("hold Pass it on").act("tap " + context.getString(com.quarano.vega.R.string.forward)).act("wait 1000");
        assertTrue(alice.top() instanceof ForwardMessageMemberSelectorActivity);
        alice.act("tap Carol").act("wait 2000");
        // The forwarded text must arrive at the second contact unchanged.
        assertEquals("Pass it on", carol.decrypt(carol.next(alice)).getText());
    }
}
