/*
 * Robolectric tests of pairing the phone with a browser session, and of how the scan screen
 * handles a wrong code. The first test scans the text that web.qr() returns. It then sends
 * requests with web.rpc, which returns a string that web.answer later takes to look up the reply.
 * It polls with alice.within until each reply, push or event arrives. Along the way it checks chat
 * listing, history, sending to Bob, an incoming message event, a push wakeup after the phone goes
 * offline, and logout from the phone.
 */
package com.quarano.vega.webclient;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.device.Bob;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.messenger.payloads.TextPayload;
import com.quarano.vega.webclient.ui.WebClientActivity;

import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Main;
import standin.web.WebSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebClientPairingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so CAMERA is granted before either test reaches its scan step.
     */
    @Before
    public void boot() {
        Device.boot();
        Device.grant(Manifest.permission.CAMERA);
    }

    @Test
    public void scannedWebCodeLinksASessionThatListsChatsReadsSendsHearsWakesItsAwayPhoneAndEndsFromTheScreen() throws Exception {
        Device alice = Device.registered("5551600001", "Alice");
        // Bob is driven by the test itself: it sends to Alice, takes what she sends with bob.next,
        // and decrypts it.
        Bob bob = new Bob(Peer.register(context, "5551600002"));
        // Bob's notion of Alice's JID is the name of the first account in AccountManager, which
        // relies on Alice's registration above having put her account first.
        bob.aliceJid = android.accounts.AccountManager.get(context).getAccounts()[0].name;
        bob.send(alice, Bob.payload("{\"text\":\"Hello Alice\"}"));
        // The wait lets Bob's message land, so the chat list fetched later is expected to hold
        // exactly that one chat.
        alice.act("wait 3000");

        alice.act("menu app_bar_web_client").act("tap scan_layout");
        WebSession web = new WebSession(context);
        // The scan action is fed the session's QR text; the link comes up asynchronously, so the
        // next line polls for up to 30 s.
        alice.act("scan " + web.qr());
        assertTrue(alice.within(30000, web::connected));
        assertEquals(View.VISIBLE, alice.top().findViewById(R.id.active_session).getVisibility());
        assertTrue(alice.within(5000, () -> alice.shows(context.getString(R.string.online))));

        // The four arguments are a request kind, a method name, a JID and a JSON payload, the last
        // two null here.
        String chats = web.rpc("get", "vega:rpc:chats", null, null);
        assertTrue(alice.within(10000, () -> web.answer(chats) != null));
        JsonArray list = web.answer(chats).getAsJsonObject("values").getAsJsonArray("list");
        assertEquals(1, list.size());
        JsonObject chat = list.get(0).getAsJsonObject();
        assertEquals(bob.peer.jid, chat.get("jid").getAsString());

        // chat.get("id") is a JsonElement, so concatenation inserts its JSON text; a numeric id 7
        // gives {"chatId":7,"direction":"UP"}.
        String history = web.rpc("get", "vega:rpc:message:history", null, "{\"chatId\":" + chat.get("id") + ",\"direction\":\"UP\"}");
        assertTrue(alice.within(10000, () -> web.answer(history) != null));
        JsonArray messages = web.answer(history).getAsJsonObject("values").getAsJsonArray("list");
        assertEquals("Hello Alice", messages.get(0).getAsJsonObject().getAsJsonObject("payload").get("text").getAsString());

        // The TextPayload's JSON goes under payload, addressed to Bob's JID; Bob reads and
        // decrypts the wire message before the web reply is checked to be of type result.
        String sent = web.rpc("set", "vega:rpc:message", bob.peer.jid, "{\"payload\":" + new TextPayload("Hi from the web").toJson() + "}");
        Message wire = bob.next(alice);
        assertEquals("Hi from the web", bob.decrypt(wire).getText());
        assertTrue(alice.within(5000, () -> web.answer(sent) != null));
        assertEquals("result", web.answer(sent).get("type").getAsString());

        bob.send(alice, Bob.payload("{\"text\":\"Seen on the web?\"}"));
        // A new message from Bob must reach the web session unasked, as a vega:events:message
        // event whose text holds the sent words.
        assertTrue(alice.within(20000, () -> web.event("vega:events:message") != null
                && web.event("vega:events:message").toString().contains("Seen on the web?")));

        // the phone leaves the web screen and goes away: the tab's packet wakes it with a push, and the saved session resumes
        alice.act("back");
        assertTrue(alice.within(10000, () -> !web.connected()));
        ((VegaActivity) alice.top()).getVegaService().getConnectionFactory().getAuthenticatedConnection().disconnect();
        String woken = web.rpc("get", "vega:rpc:chats", null, null);
        // A request made while the phone is offline must leave, in Main's push outbox, a push
        // whose data has notification set to VEGAWebWakeup.
        assertTrue(alice.within(10000, () -> Main.pushOutbox().stream().anyMatch(push -> "VEGAWebWakeup".equals(push.data.get("notification")))));
        Device.deliverPushes();
        // Once the pushes are delivered, the request made while offline gets its answer, listing
        // Bob's chat again.
        assertTrue(alice.within(30000, () -> web.answer(woken) != null));
        assertEquals(bob.peer.jid, web.answer(woken).getAsJsonObject("values").getAsJsonArray("list").get(0).getAsJsonObject().get("jid").getAsString());

        // Logging out from the phone's menu ends the session: the web side sees a disconnect and
        // the scan option shows again.
        alice.act("menu app_bar_web_client").act("tap logout_layout");
        assertTrue(alice.within(10000, () -> !web.connected()));
        assertEquals(View.VISIBLE, alice.top().findViewById(R.id.scan_layout).getVisibility());
        web.close();
    }

    @Test
    public void aTextThatIsNoWebCodeIsReportedAndScanningGoesOn() throws Exception {
        // WebClientActivity is opened straight from an Intent with no registered account, and
        // scanning is started.
        Device alice = new Device().open(new Intent(context, WebClientActivity.class)).act("tap scan_layout");
        // The 500 ms wait gives the screen time to show its message before the check.
        alice.act("scan https://example.com/not-a-web-code").act("wait 500");
        assertTrue(alice.shows(context.getString(R.string.wrong_code)));
        alice.act("scan https://example.com/not-a-web-code"); // the scanner still reads: no "no scanner on screen"
    }
}
