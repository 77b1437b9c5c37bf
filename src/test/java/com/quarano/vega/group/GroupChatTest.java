/*
 * Tests group chats end to end under Robolectric: the app user drives the device while scripted
 * members in the same MUC Light room read and write it with the group's shared key. A Member keeps
 * each group key it receives one-to-one, keyed by secret id. It also queues room messages whose
 * key it lacks, asks the room for that key once, and records every member that asked the room for
 * a key. nextInGroup is the single loop that advances all of this: it drains queued messages once
 * their keys are known, polls the inbox and lets the device run between polls. createGroup or a
 * received key must set room and secretId before sendToGroup or secretPayload can use them.
 */
package com.quarano.vega.group;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quarano.vega.MainActivity;
import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.VegaService;
import com.quarano.vega.chat.ChatActivity;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.MessageDeliveryStatusEnum;
import com.quarano.vega.device.Bob;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.encryption.SharedSecretMessageEncryptionProvider;
import com.quarano.vega.exceptions.KeyMissingException;
import com.quarano.vega.messenger.MessengerService;
import com.quarano.vega.messenger.payloads.MessagePayloadTypeEnum;
import com.quarano.vega.db.HistoryDirectionEnum;
import com.quarano.vega.messenger.payloads.GroupChatEventPayload;
import com.quarano.vega.messenger.payloads.GroupChatSecretPayload;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.TextPayload;
import com.quarano.vega.xmpp.dhkeys.DHKeyExchangeExtension;
import com.quarano.vega.xmpp.receipts.DeliveryReceiptRead;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muclight.MultiUserChatLightManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Group chats (MUC Light): the app user and scripted members, each reading the group with its key. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    @Test
    public void groupOfThreeIsCreatedAndMessagesGoBothWaysEncryptedWithTheGroupKey() throws Exception {
        // Members are wrapped before the device registers, so their stanza listeners are in place
        // before any room exists.
        Member bob = new Member(Peer.register(context, "5551100002"));
        Member carol = new Member(Peer.register(context, "5551100003"));
        Device.addContact("Bob", "+1 555 110 0002");
        Device.addContact("Carol", "+1 555 110 0003");
        // Contacts are added first so the group member picker can list Bob and Carol by name.
        Device alice = Device.registered("5551100001", "Alice").act("allow");

        alice.act("menu app_bar_create_group").act("type group_name Friends");
        assertTrue(alice.within(10000, () -> alice.shows("Bob") && alice.shows("Carol")));
        // Saving with two members selected creates the room and must land in the group's
        // ChatActivity.
        alice.act("tap Bob").act("tap Carol").act("menu app_bar_save");
        assertTrue(alice.within(20000, () -> alice.top() instanceof ChatActivity));

        assertTrue(alice.within(10000, () -> alice.shows("You created the group")));
        alice.act("type message_input Hello group").act("tap send_message");
        // Bob gets the text only after he has the group key, which the app delivers to him
        // one-to-one; nextInGroup waits for that key.
        TextPayload hello = (TextPayload) bob.nextInGroup(alice);
        assertEquals("Hello group", hello.getText());
        assertEquals("Hello group", ((TextPayload) carol.nextInGroup(alice)).getText());
        // the room's echo made it SENT; Bob reads it, Carol received it: the message's info lists each
        MessengerService messenger = ((VegaActivity) alice.top()).getVegaService().getMessengerService();
        // Already SENT here, because the room echoed the message back to Alice.
        assertEquals(MessageDeliveryStatusEnum.SENT, messenger.getMessageByStanzaId(hello.getId()).getDeliveryStatus());
        // One read receipt and one plain delivery receipt, so each recipient lands in a different
        // list of the info dialog.
        bob.receipt(new DeliveryReceiptRead(hello.getId(), new Date()));
        carol.receipt(new DeliveryReceipt(hello.getId()));
        // Two detailed deliveries, one per member, must be recorded before the info dialog is
        // opened.
        assertTrue(alice.within(10000, () -> messenger.getMessageStatus(messenger.getMessageByStanzaId(hello.getId()).getId()).getDetailedDeliveries().size() == 2));
        ((ChatActivity) alice.top()).onContextMenuClick(messenger.getMessageByStanzaId(hello.getId()), new RoboMenuItem(8002));
        alice.act("wait 500");
        // The info dialog is the latest dialog; Bob is expected under read_list and Carol under
        // delivered_list.
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Bob", ((TextView) info.findViewById(R.id.read_list).findViewById(R.id.contact_name)).getText().toString());
        assertEquals("Carol", ((TextView) info.findViewById(R.id.delivered_list).findViewById(R.id.contact_name)).getText().toString());
        // the phone turns with the info open: the chat is made anew, the info closed
        alice.act("turn");
        // After the turn the top screen is again a ChatActivity that still shows the message.
        assertTrue(alice.top() instanceof ChatActivity && alice.shows("Hello group"));

        // Encrypted with the key Bob holds, which is the key Alice's app sent him.
        bob.sendToGroup(new TextPayload("Hi from Bob").toJson());
        assertTrue(alice.within(20000, () -> alice.shows("Hi from Bob")));

        // Bob's info lists the group in common; it closes on a turn, and once closed by its arrow it stays closed when the screen comes back
        alice.open(ChatActivityUtils.createDirectChatInfoIntent(context, bob.peer.jid));
        alice.act("tap common_groups_block").act("wait 500");
        assertEquals(1, ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getAdapter().getItemCount());
        alice.act("turn");
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        alice.act("tap common_groups_block").act("wait 500");
        Toolbar bar = ShadowDialog.getLatestDialog().findViewById(R.id.toolbar_bottom);
        // Clicks every ImageButton in the dialog's bottom toolbar, which is how the dialog's back
        // arrow is reached here.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        // Opening the media block and coming back must not reopen the common groups dialog that
        // was closed by its arrow.
        alice.act("tap media_block").act("back").act("wait 500");
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        alice.act("back");

        // Alice leaves: Bob and Carol are told, before she is out of the room
        alice.act("menu item_info").act("tap leaveGroupBlock").act("tap OK");
        // aliceJid was set by nextInGroup to the sender resource of Alice's room messages, so the
        // MemberLeft event must name Alice as she appears in the room.
        assertEquals(bob.aliceJid, bob.nextEvent(alice, GroupChatEventPayload.GroupEventType.MemberLeft).getJid());
        assertEquals(bob.aliceJid, carol.nextEvent(alice, GroupChatEventPayload.GroupEventType.MemberLeft).getJid());
    }

    @Test
    public void renameAndAddedMemberShowAsEventsARemovedMemberGetsNoMoreAndTheOwnerDestroysTheGroup() throws Exception {
        Member bob = new Member(Peer.register(context, "5551100012"));
        Member carol = new Member(Peer.register(context, "5551100013"));
        Member dave = new Member(Peer.register(context, "5551100014"));
        Device.addContact("Bob", "+1 555 110 0012");
        Device.addContact("Carol", "+1 555 110 0013");
        Device.addContact("Dave", "+1 555 110 0014");
        Device alice = Device.registered("5551100011", "Alice").act("allow");
        alice.act("menu app_bar_create_group").act("type group_name Friends");
        assertTrue(alice.within(10000, () -> alice.shows("Carol")));
        alice.act("tap Bob").act("tap Carol").act("menu app_bar_save");
        assertTrue(alice.within(20000, () -> alice.top() instanceof ChatActivity));

        // Renames through the info screen's edit menu; Bob sees the change as a SubjectChanged
        // event carrying the new name.
        alice.act("menu item_info").act("menu edit").act("type Friends Best friends").act("tap Save");
        assertEquals("Best friends", bob.nextEvent(alice, GroupChatEventPayload.GroupEventType.SubjectChanged).getMessage());
        alice.act("back");
        assertTrue(alice.within(10000, () -> alice.shows("You changed the group name to \"Best friends\"") && title(alice).equals("Best friends")));
        // renamed by another member, while the chat is open
        MultiUserChatLightManager.getInstanceFor(bob.connection).getMultiUserChatLight(JidCreate.entityBareFrom(bob.room)).changeRoomName("Old friends");
        assertTrue(alice.within(10000, () -> title(alice).equals("Old friends")));
        // a cropped photo (the crop screen's preview does not decode under Robolectric) is uploaded and set as the room's avatar, as the info screen does
        File photo = new File(context.getCacheDir(), "group-photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 200 by 200 blank PNG serves as the already cropped photo.
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MessengerService messenger = ((VegaActivity) alice.top()).getVegaService().getMessengerService();
        // Calls the same upload path the info screen uses; members then see an AvatarChanged event
        // and the room config holds an "avatar" entry.
        messenger.updateMUCAvatar(messenger.getChatByJid(bob.room), Uri.fromFile(photo), alice.top());
        assertNotNull(bob.nextEvent(alice, GroupChatEventPayload.GroupEventType.AvatarChanged));
        assertNotNull(MultiUserChatLightManager.getInstanceFor(bob.connection).getMultiUserChatLight(JidCreate.entityBareFrom(bob.room))
                .getConfiguration().getCustomConfigs().get("avatar"));
        assertTrue(alice.within(10000, () -> alice.shows("You changed the group photo")));

        alice.act("menu item_info").act("tap addMembersBlock");
        assertTrue(alice.within(20000, () -> alice.shows("Dave")));
        alice.act("tap Dave").act("menu app_bar_save");
        // Carol, an existing member, is told of the addition with Dave's jid.
        assertEquals(dave.peer.jid, carol.nextEvent(alice, GroupChatEventPayload.GroupEventType.MemberAdded).getJid());
        alice.act("back");
        assertTrue(alice.within(10000, () -> alice.shows("You added Dave")));

        // Carol is removed: the next message reaches Dave, who was added without the group's key and asks for it, but not Carol
        alice.act("menu item_info");
        assertTrue(alice.within(10000, () -> alice.shows("Dave")));
        // Emptied so that only stanzas arriving after Carol's removal are checked below.
        carol.inbox.clear();
        alice.act("tap Carol").act("tap Remove from group").act("back");
        assertTrue(alice.within(10000, () -> alice.shows("You removed Carol")));
        alice.act("type message_input Without Carol").act("tap send_message");
        // Dave joined after the key was sent, so nextInGroup makes him ask the room for it and
        // waits until the key arrives and decrypts the text.
        assertEquals("Without Carol", ((TextPayload) dave.nextInGroup(alice)).getText());
        // Carol may still get empty-bodied room stanzas, but no message with content.
        assertTrue(carol.inbox.stream().noneMatch(m -> m.getType() == Message.Type.groupchat && !m.getBody().isEmpty()));

        // the owner destroys the group: the room is gone for the members too
        alice.act("menu item_info").act("menu deleteGroup").act("tap OK");
        assertTrue(alice.within(10000, () -> alice.top() instanceof MainActivity));
        // Destroying the room must leave Dave with no occupied rooms on that MUC domain.
        assertTrue(alice.within(10000, () -> MultiUserChatLightManager.getInstanceFor(dave.connection).getOccupiedRooms(
                JidCreate.domainBareFrom("muc.chat.example")).isEmpty()));
    }

    private static String title(Device device) {
        return ((TextView) device.top().findViewById(R.id.chat_title)).getText().toString();
    }

    @Test
    public void aGroupAnotherUserMadeShowsAndTheAppAsksForTheKeyItLacks() throws Exception {
        Member bob = new Member(Peer.register(context, "5551100022"));
        Member carol = new Member(Peer.register(context, "5551100023"));
        Device.addContact("Bob", "+1 555 110 0022");
        Device alice = Device.registered("5551100021", "Alice").act("allow");
        // The app user's own jid, needed to add her as a member of a room made by Bob.
        String aliceJid = ((VegaActivity) alice.top()).getVegaService().getCurrentUserJid();

        // Bob makes the room and its key, but nobody sends the key to the app.
        bob.createGroup("Weekend", aliceJid, carol.peer.jid);
        assertTrue(alice.within(10000, () -> alice.shows("Weekend")));
        alice.act("tap Weekend");
        bob.sendToGroup(new TextPayload("Hello Alice").toJson());
        // the app has no key for it: it asks the group, and Bob answers 1:1
        assertTrue(alice.within(10000, () -> bob.keyRequests.contains(aliceJid)));
        // Set by hand because Bob has not read any group message from Alice yet, which is how
        // nextInGroup would set it.
        bob.aliceJid = aliceJid;
        // The key goes to Alice one-to-one; the message sent before it must then decrypt and
        // appear.
        bob.send(alice, bob.secretPayload().toJson());
        assertTrue(alice.within(20000, () -> alice.shows("Hello Alice")));
        // the key once more, and requests the room hands her, her own and Carol's: a member answers neither, the key is noted once
        bob.send(alice, bob.secretPayload().toJson());
        VegaService service = ((VegaActivity) alice.top()).getVegaService();
        MessengerService messenger = service.getMessengerService();
        // The app asks for the key again although it already holds one.
        service.getKeyManager().requestMUCKey(messenger.getChatByJid(bob.room), null);
        Message request = new Message(JidCreate.entityBareFrom(bob.room), Message.Type.groupchat);
        request.addExtension(DHKeyExchangeExtension.mucRequest(null));
        // Carol's request carries no key id; Bob sees it as coming from Carol's jid.
        carol.connection.sendStanza(request);
        assertTrue(alice.within(10000, () -> bob.keyRequests.contains(carol.peer.jid)));
        alice.act("wait 2000");
        // Only the room and Bob's direct chat exist, so answering neither request created a chat
        // with Carol.
        assertEquals(Set.of(bob.room, bob.peer.jid), messenger.getChats().stream().map(c -> c.getJid()).collect(Collectors.toSet()));
        // Of all the key deliveries and requests, the room's history holds exactly one key
        // exchange event.
        assertEquals(1, messenger.loadHistory(messenger.getChatByJid(bob.room).getId(), new Date(), HistoryDirectionEnum.UP).stream()
                .filter(m -> m.getMessageType() == MessagePayloadTypeEnum.KEY_EXCHANGE_EVENT).count());

        // Alice leaves: she is no longer in the room, the group is gone from her chats and its screen closes
        alice.act("menu item_info").act("tap leaveGroupBlock").act("tap OK");
        assertTrue(alice.within(10000, () -> alice.top() instanceof MainActivity && !alice.shows("Weekend")));
        // After leaving, the room's affiliations are only Bob and Carol.
        assertEquals(Set.of(JidCreate.from(bob.peer.jid), JidCreate.from(carol.peer.jid)), MultiUserChatLightManager.getInstanceFor(bob.connection)
                .getMultiUserChatLight(JidCreate.entityBareFrom(bob.room)).getAffiliations().keySet());
    }

    @Test
    public void aGroupMadeBeforeTheUserRegistersOnThisPhoneIsListedAfterRegistration() throws Exception {
        // Registered as a peer only; the device logs in as this number later.
        Peer away = Peer.register(context, "5551100031");
        Member bob = new Member(Peer.register(context, "5551100032"));
        // The room includes that jid before any device for it exists.
        bob.createGroup("Trip", away.jid);

        // Runs the app's own registration by phone number; the waits leave time for the code to be
        // sent and accepted.
        Device alice = new Device().launch().act("tap login").act("type prefix 1").act("type phoneEditText 5551100031")
                .act("tap register_phone_button").act("wait 3000");
        alice.act("type otp " + Peer.codeSentTo("5551100031")).act("wait 8000").act("type first_name Alice").act("tap save");
        // Once the profile is saved, the main screen must already list the group made earlier.
        assertTrue(alice.within(10000, () -> alice.top() instanceof MainActivity && alice.shows("Trip")));
    }

    /** A scripted member: keeps the group keys sent to it 1:1 and reads and writes in the room with them. */
    static class Member extends Bob {
        /**
         * Group keys by secret id, both received and self-made; a ConcurrentHashMap since the key
         * manager callback reads it during decryption.
         */
        final Map<String, byte[]> secrets = new ConcurrentHashMap<>();
        /**
         * Decrypts and encrypts room messages with keys drawn from secrets through the key manager
         * set in the constructor.
         */
        final SharedSecretMessageEncryptionProvider groupCrypto = new SharedSecretMessageEncryptionProvider();
        /**
         * Bare jid of the room, set by createGroup, by a received key, or by any room message
         * read.
         */
        String room;
        /**
         * Id of the latest key made or received; sendToGroup encrypts with it.
         */
        String secretId;
        /**
         * Room messages waiting for their key, kept in arrival order and read only from the head.
         */
        final List<Message> pending = new ArrayList<>();
        /**
         * Key ids already asked for, so each missing key is requested at most once.
         */
        final Set<String> requested = new HashSet<>();
        /** Who asked the group for its key. */
        final Set<String> keyRequests = ConcurrentHashMap.newKeySet();

        Member(Peer peer) throws Exception {
            super(peer);
            // Runs for every Message stanza on this connection, next to whatever the parent class
            // does with the inbox.
            connection.addSyncStanzaListener(stanza -> {
                // In a room message the resource names the member who sent it; a direct message
                // usually has none, giving "".
                String from = stanza.getFrom().getResourceOrEmpty().toString();
                // Any key exchange extension counts, request or answer, except ones this member
                // sent itself.
                if (stanza.hasExtension(DHKeyExchangeExtension.ELEMENT, DHKeyExchangeExtension.NAMESPACE) && !from.equals(peer.jid)) {
                    keyRequests.add(from);
                }
            }, new StanzaTypeFilter(Message.class));
            // Resolves a key id against secrets; an unknown id raises KeyMissingException instead
            // of returning null.
            groupCrypto.setKeyManager((jid, keyId) -> {
                byte[] secret = secrets.get(keyId);
                if (secret == null) {
                    throw new KeyMissingException("no key " + keyId);
                }
                return secret;
            });
        }

        /** The next text written in the group by another member; group keys sent to it meanwhile are kept. */
        MessagePayload nextInGroup(Device device) throws Exception {
            return nextInGroup(device, TextPayload.class);
        }

        /** The next payload of this type written in the group by another member. */
        MessagePayload nextInGroup(Device device, Class<? extends MessagePayload> type) throws Exception {
            // Gives up after 20000 ms and returns null, which nextEvent treats as the end of the
            // stream.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
                // Stops at the first queued message whose key is still missing, so later messages
                // never overtake it.
                while (!pending.isEmpty() && secrets.containsKey(keyOf(pending.get(0)))) {
                    // Messages of other types are dropped once decrypted; nextEvent relies on this
                    // to skip texts.
                    MessagePayload payload = decryptInGroup(pending.remove(0));
                    if (type.isInstance(payload)) {
                        return payload;
                    }
                }
                // A short poll so the loop can hand time back to the device.
                Message message = inbox.poll(10, TimeUnit.MILLISECONDS);
                if (message == null) {
                    // Nothing arrived: the device gets 200 ms to run, which may deliver the key or
                    // message being awaited.
                    device.act("wait 200");
                } else if (message.getType() == Message.Type.groupchat) {
                    // Any room stanza, empty or not, records which room this member is in.
                    room = message.getFrom().asBareJid().toString();
                    // Empty bodies and this member's own room echo are ignored; only content from
                    // others is queued.
                    if (!message.getBody().isEmpty() && !peer.jid.equals(message.getFrom().getResourceOrEmpty().toString())) {
                        pending.add(message);
                        // Remembers the sender, so later checks can compare event jids with it.
                        aliceJid = message.getFrom().getResourceOrEmpty().toString();
                        // Sends a request only if the key is missing and its id has not been asked
                        // for before; requested.add returns false on a repeat.
                        if (!secrets.containsKey(keyOf(message)) && requested.add(keyOf(message))) {
                            // as the app does for a key it lacks: asks the group for it
                            Message request = new Message(JidCreate.entityBareFrom(room), Message.Type.groupchat);
                            request.addExtension(DHKeyExchangeExtension.mucRequest(keyOf(message)));
                            connection.sendStanza(request);
                        }
                    }
                } else {
                    // Anything not from the room is read as a one-to-one message; a group key in
                    // it is stored and becomes current.
                    MessagePayload payload = decrypt(message);
                    if (payload instanceof GroupChatSecretPayload) {
                        GroupChatSecretPayload secret = (GroupChatSecretPayload) payload;
                        // The secret travels Base64 with NO_WRAP and is stored as raw bytes under
                        // its id.
                        secrets.put(secret.getSecretId(), Base64.decode(secret.getSecret(), Base64.NO_WRAP));
                        secretId = secret.getSecretId();
                        room = secret.getJid();
                    }
                }
            }
            // Reached only on timeout.
            return null;
        }

        /** Makes a group with these members, and its key. */
        void createGroup(String name, String... members) throws Exception {
            // A random room name on the MUC domain, so tests never share a room.
            room = UUID.randomUUID() + "@muc.chat.example";
            List<Jid> occupants = new ArrayList<>();
            for (String member : members) {
                occupants.add(JidCreate.entityBareFrom(member));
            }
            MultiUserChatLightManager.getInstanceFor(connection).getMultiUserChatLight(JidCreate.entityBareFrom(room)).create(name, occupants);
            // 192 random bytes form the key; its id is the UUID's 32 hex digits without dashes.
            byte[] secret = new byte[192];
            new SecureRandom().nextBytes(secret);
            secretId = UUID.randomUUID().toString().replace("-", "");
            secrets.put(secretId, secret);
        }

        GroupChatSecretPayload secretPayload() {
            // Packs the current key as the one-to-one payload the app reads; createGroup or a
            // received key must have set room and secretId.
            GroupChatSecretPayload payload = new GroupChatSecretPayload();
            payload.setJid(room);
            payload.setSecretId(secretId);
            payload.setSecret(Base64.encodeToString(secrets.get(secretId), Base64.NO_WRAP));
            return payload;
        }

        /** The next group event of this type, events of other types skipped. */
        GroupChatEventPayload nextEvent(Device device, GroupChatEventPayload.GroupEventType type) throws Exception {
            // Pulls group events one by one, each bounded by nextInGroup's timeout, and returns
            // null once nextInGroup times out.
            for (GroupChatEventPayload event; (event = (GroupChatEventPayload) nextInGroup(device, GroupChatEventPayload.class)) != null; ) {
                if (event.getEventType() == type) {
                    return event;
                }
            }
            return null;
        }

        /** The id of the group key a group message is encrypted with. */
        static String keyOf(Message message) throws Exception {
            // The ciphertext starts with a flag byte, then a length byte, then the key id.
            byte[] data = Base64.decode(new JSONObject(message.getBody()).getString("encrypted"), Base64.NO_WRAP);
            // Reads data[1] bytes from index 2; a length byte of 32 gives the id from bytes 2 to
            // 33, and an id over 127 bytes gives a negative length and throws.
            return new String(data, 2, data[1]);
        }

        MessagePayload decryptInGroup(Message message) throws Exception {
            ByteArrayInputStream in = new ByteArrayInputStream(Base64.decode(new JSONObject(message.getBody()).getString("encrypted"), Base64.NO_WRAP));
            // Reads the flag byte and checks it, leaving the stream at the length byte where
            // decryptData continues.
            assertEquals(SharedSecretMessageEncryptionProvider.SHARED_SECRET_ENCRYPTION_FLAG, in.read());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The key id in the data is resolved through the key manager, so a key missing from
            // secrets throws here.
            groupCrypto.decryptData(in, out, room, null);
            return MessagePayload.fromJson(new String(out.toByteArray()));
        }

        /** Writes in the group, encrypted with the latest group key, as the app would. */
        Message sendToGroup(String json) throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = json.getBytes();
            // Encrypts with the current secretId; the supplier lets the provider read the data as
            // a fresh stream.
            groupCrypto.encrypt(() -> new ByteArrayInputStream(data), out, room, secretId, null);
            Message message = new Message(JidCreate.entityBareFrom(room), Message.Type.groupchat);
            // Same body layout as the app's messages: stanza id and Base64 ciphertext without line
            // breaks.
            message.setBody(new JSONObject().put("id", message.getStanzaId())
                    .put("encrypted", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)).toString());
            connection.sendStanza(message);
            // Returned so callers can refer to the stanza that was sent.
            return message;
        }
    }
}
