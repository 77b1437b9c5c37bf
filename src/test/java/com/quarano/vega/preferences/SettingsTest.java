/*
 * Checks that a status typed or picked in settings becomes the presence status a subscribed
 * contact sees. It also checks that a first name edited in the profile is stored in the user's
 * vCard on the server. A second account, logged in over Smack, adds the device user to its roster
 * and observes both changes.
 */
package com.quarano.vega.preferences;

import android.content.Context;

import com.quarano.vega.VegaActivity;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    @Test
    public void statusChosenInSettingsReachesAContactAndAnEditedNameIsInTheServersVCard() throws Exception {
        Device alice = Device.registered("5551800001", "Alice");
        BareJid aliceJid = JidCreate.bareFrom(((VegaActivity) alice.top()).vegaService.getCurrentUserJid());
        AbstractXMPPConnection bob = Peer.register(context, "5551800002").login(context, "bob");
        // Announcing availability and then adding a roster entry lets the peer receive the user's
        // presence updates, which getPresence reads below.
        bob.sendStanza(new Presence(Presence.Type.available));
        Roster roster = Roster.getInstanceFor(bob);
        roster.createEntry(aliceJid, "Alice", null);

        alice.act("menu app_bar_settings").act("tap set_status");
        // Checked first, so that the later tap on Busy is known to hit an option that is shown.
        assertTrue(alice.shows("Busy"));
        alice.act("type status In the lab").act("menu save"); // the screen handles it and returns the system's result (false)
        assertTrue(alice.within(10000, () -> "In the lab".equals(roster.getPresence(aliceJid).getStatus())));
        alice.act("tap Busy");
        assertTrue(alice.within(10000, () -> "Busy".equals(roster.getPresence(aliceJid).getStatus())));

        alice.act("back").act("tap my_profile").act("tap first_name_block");
        alice.act("type dialog Alicia").act("tap OK");
        // The vCard is loaded through the peer's connection, so the check reads what the server
        // stores rather than the app's own copy.
        assertTrue(alice.within(10000, () -> "Alicia".equals(VCardManager.getInstanceFor(bob).loadVCard(aliceJid.asEntityBareJidIfPossible()).getFirstName())));
    }
}
