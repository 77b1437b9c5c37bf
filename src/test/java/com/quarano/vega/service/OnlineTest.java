/*
 * Checks presence as another account sees it. A registered device shows online to a peer that adds
 * it to its roster, and a wrong password is refused at login. The chat header also keeps showing
 * online when the peer goes unavailable and then available again.
 */
package com.quarano.vega.service;

import android.content.Context;

import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.xmpp.ConnectionFactoryImpl;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    @Test
    public void loggedInAccountIsShownOnlineToASecondUserAndAWrongPasswordIsRefused() throws Exception {
        Device.registered("5550002001", "Alice");

        Peer bob = Peer.register(context, "5550002002");
        try {
            // One extra character on the registered password must make SASL authentication throw;
            // reaching fail means the login went through.
            new ConnectionFactoryImpl(context).registrationLogin(bob.jid, bob.password + "x", "wrong", context);
            fail("a wrong password logged in");
        } catch (SASLErrorException expected) {
        }
        AbstractXMPPConnection connection = bob.login(context, "bob");
        connection.sendStanza(new Presence(Presence.Type.available));
        Roster roster = Roster.getInstanceFor(connection);
        BareJid aliceJid = JidCreate.bareFrom("545550002001@messenger.example");
        roster.createEntry(aliceJid, "Alice", null);
        // Polls every 200 ms for up to ten seconds without idling the main looper, and the assert
        // afterwards decides the result.
        long until = System.currentTimeMillis() + 10000;
        while (!roster.getPresence(aliceJid).isAvailable() && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertTrue(roster.getPresence(aliceJid).isAvailable());
    }

    @Test
    public void contactMovingBetweenScreensStaysOnlineInTheChatHeader() throws Exception {
        Peer bob = Peer.register(context, "5550002012");
        Device.addContact("Bob", "+1 555 000 2012");
        Device alice = Device.registered("5550002011", "Alice").act("allow");
        AbstractXMPPConnection connection = bob.login(context, "bob");
        connection.sendStanza(new Presence(Presence.Type.available));
        // Opens a chat by typing the peer's number, whose address-book entry was added before
        // registration.
        alice.act("menu chat_by_phone").act("type phone_number +1 555 000 2012").act("tap Chat");
        String online = context.getString(com.quarano.vega.R.string.online);
        assertTrue(alice.within(10000, () -> alice.shows(online)));

        // Bob's app releases one screen and captures the next
        connection.sendStanza(new Presence(Presence.Type.unavailable));
        connection.sendStanza(new Presence(Presence.Type.available));
        alice.act("wait 3000");
        assertTrue(alice.shows(online));
    }
}
