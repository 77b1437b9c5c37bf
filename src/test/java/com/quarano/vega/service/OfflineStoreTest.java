/*
 * Checks the service while the user has no screen open. Presence goes offline, and a message to
 * the user waits in the server's offline store while a push is queued. A delivered push, or a
 * reconnection after a dropped stream, then brings the message in. Both tests watch the app's
 * connection through received, read the store's size through stored, and poll with within so the
 * main looper keeps running between checks.
 */
package com.quarano.vega.service;

import android.content.Context;
import android.os.Looper;

import com.quarano.vega.VegaActivity;
import com.quarano.vega.VegaService;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.server.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service core while the user is away: presence, the XEP-0013 store, pushes and reconnection. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    /** Polls, running the main thread meanwhile, until the check holds or the time is up. */
    private static boolean within(long millis, BooleanSupplier check) throws InterruptedException {
        // The check runs before the deadline is tested, so a check that already holds returns true
        // at once, even when millis is zero.
        long until = System.currentTimeMillis() + millis;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > until) {
                return false;
            }
            // Idling the main looper after each sleep lets work posted in the app run, which
            // sleeping alone does not do under Robolectric.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    /** The chat messages from a peer that reach the app's connection. */
    private static List<Message> received(AbstractXMPPConnection connection) {
        // The listener adds from the connection's thread while the test reads from its own thread,
        // hence a copy-on-write list.
        List<Message> messages = new CopyOnWriteArrayList<>();
        // The filter keeps only messages with a body, so presence stanzas, IQs and bodiless
        // messages never land in the list.
        connection.addSyncStanzaListener(stanza -> messages.add((Message) stanza),
                stanza -> stanza instanceof Message && ((Message) stanza).getBody() != null);
        return messages;
    }

    private static int stored(AbstractXMPPConnection connection) {
        try {
            // Counts the headers in the user's offline store; checked exceptions become
            // IllegalStateException so the method can be used inside a BooleanSupplier.
            return new OfflineMessageManager(connection).getHeaders().size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void messageSentWhileAwayIsHandedOverWhenThePushWakesTheApp() throws Exception {
        Device alice = Device.registered("5550500101", "Alice");
        VegaService vega = ((VegaActivity) alice.top()).vegaService;
        AbstractXMPPConnection connection = vega.getConnectionFactory().getAuthenticatedConnection();
        List<Message> messages = received(connection);

        // Leaving the screen is what makes the user count as away for the message sent below.
        alice.act("back");
        Peer bob = Peer.register(context, "5550500102");
        AbstractXMPPConnection bobConnection = bob.login(context, "bob");
        BareJid aliceJid = JidCreate.bareFrom("545550500101@messenger.example");
        bobConnection.sendStanza(new Message(aliceJid, "while you were away"));

        // One stored header, together with no live message, shows that the server held the message
        // instead of routing it to the open connection.
        assertTrue("the server keeps it for the away user", within(5000, () -> stored(connection) == 1));
        assertTrue(messages.isEmpty());
        assertTrue(Main.pushOutbox().stream().anyMatch(push -> push.jid.equals(aliceJid.toString())
                && "VEGANewMessage".equals(push.data.get("notification"))));

        Device.deliverPushes();
        // Both conditions are needed: the message arrived on the connection, and the store was
        // emptied rather than just read.
        assertTrue(within(15000, () -> !messages.isEmpty() && stored(connection) == 0));
        assertEquals("while you were away", messages.get(0).getBody());
        assertEquals(bob.jid, messages.get(0).getFrom().asBareJid().toString());
    }

    @Test
    public void presenceFollowsTheScreensAndADroppedConnectionReconnectsAndFetchesTheStore() throws Exception {
        Device alice = Device.registered("5550500111", "Alice");
        VegaService vega = ((VegaActivity) alice.top()).vegaService;
        AbstractXMPPConnection connection = vega.getConnectionFactory().getAuthenticatedConnection();
        List<Message> messages = received(connection);

        Peer bob = Peer.register(context, "5550500112");
        AbstractXMPPConnection bobConnection = bob.login(context, "bob");
        bobConnection.sendStanza(new Presence(Presence.Type.available));
        Roster roster = Roster.getInstanceFor(bobConnection);
        BareJid aliceJid = JidCreate.bareFrom("545550500111@messenger.example");
        roster.createEntry(aliceJid, "Alice", null);
        // The roster entry lets the peer see the user's presence; while the registered screen is
        // up, the user shows as available.
        assertTrue("online while a screen is captured", within(10000, () -> roster.getPresence(aliceJid).isAvailable()));

        // the last screen goes: offline, but the connection stays for the shutdown delay
        alice.act("back");
        assertTrue("offline after release", within(10000, () -> !roster.getPresence(aliceJid).isAvailable()));
        assertTrue(vega.getConnectionFactory().isAuthenticatedConnectionOpen());
        assertFalse(vega.getNetworkService() == null);

        // a screen captured again within the delay brings it back online on the same connection
        vega.capture(new PresenceCapturingUI() {
        });
        assertTrue(within(10000, () -> roster.getPresence(aliceJid).isAvailable()));

        // the server drops the stream: a message sent meanwhile waits in the store, and the
        // reconnection (six seconds later; on a busy machine an attempt that fails waits twelve
        // more for the next) logs in again, goes online and fetches it
        Main.drop(aliceJid.toString());
        assertTrue(within(20000, () -> !connection.isConnected()));
        bobConnection.sendStanza(new Message(aliceJid, "sent during the drop"));
        // The 60-second limit leaves room for a first attempt, a failed one and the later retry
        // described above.
        assertTrue("reconnected", within(60000, () -> connection.isAuthenticated() && roster.getPresence(aliceJid).isAvailable()));
        assertTrue(within(20000, () -> !messages.isEmpty() && stored(connection) == 0));
        assertEquals("sent during the drop", messages.get(0).getBody());
    }
}
