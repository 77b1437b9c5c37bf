/*
 * Covers entry points that reach the app from pushes and notifications: a contact joining, a
 * missed call, inline replies from message notifications, and a renewed push token. Tests that use
 * pushes close the app's connection or leave its screens, check the server's push outbox through
 * Main.pushOutbox, and then call Device.deliverPushes. shown finds an active notification by its
 * tag through Robolectric's notification shadow, and the vega helper reads the service from the
 * top screen.
 */
package com.quarano.vega.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.RecyclerView;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.VegaService;
import com.quarano.vega.adapter.ContactsListAdapter;
import com.quarano.vega.db.model.chat.PhoneContactChattable;
import com.quarano.vega.device.Bob;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.fragment.calls.CallsFilter;
import com.quarano.vega.messenger.MessengerServiceImpl;
import com.quarano.vega.messenger.payloads.MissedCallPayload;
import com.quarano.vega.messenger.payloads.TextPayload;
import com.quarano.vega.xmpp.calls.VegaCallIq;

import com.google.firebase.iid.FirebaseInstanceId;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What reaches the app from the push service and the notification shade. */
@RunWith(RobolectricTestRunner.class)
public class PushEntriesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    /**
     * The top screen must be a VegaActivity, or the cast throws.
     */
    private static VegaService vega(Device device) {
        return ((VegaActivity) device.top()).getVegaService();
    }

    /** The notification shown under this tag, or null. */
    private Notification shown(String tag) {
        // Returns the first active notification whose tag matches; tag must not be null, since
        // equals is called on it.
        for (StatusBarNotification shown : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (tag.equals(shown.getTag())) {
                return shown.getNotification();
            }
        }
        return null;
    }

    @Test
    public void contactRegisteredPushAddsTheContactAndTellsTheUser() throws Exception {
        // The three address-book entries carry the same digits as the numbers registered below, so
        // each joining peer is matched to a named contact.
        Device.addContact("Carol", "+1 555 170 0102");
        Device.addContact("Dave", "+1 555 170 0103");
        Device.addContact("Erin", "+1 555 170 0104");
        Device alice = Device.registered("5551700101", "Alice").act("allow").act("wait 2000").act("tap CONTACTS");
        VegaService vega = vega(alice);
        // With the connection closed, what the checks below see has to follow the delivered
        // pushes.
        vega.getConnectionFactory().getAuthenticatedConnection().disconnect();

        Peer carol = Peer.register(context, "5551700102");
        // The server must already have queued a push marked as a contact registration before
        // anything is delivered.
        assertTrue(Main.pushOutbox().stream().anyMatch(push -> "VEGAContactRegistered".equals(push.data.get("notification"))));
        Device.deliverPushes();
        assertTrue(alice.within(15000, () -> vega.getRosterRepository().getPersistedEntryByJid(carol.jid) != null));
        assertEquals("Carol", vega.getRosterRepository().getPersistedEntryByJid(carol.jid).getName());
        // Notifications for a joined contact are tagged with that contact's JID, which is how each
        // one is found here.
        Notification joined = shown(carol.jid);
        assertEquals(context.getString(R.string.contact_joined_notification, "Carol"), joined.extras.getString(Notification.EXTRA_TITLE));

        // a second contact joins: tapping the first one's notification still opens the first one's chat
        Peer dave = Peer.register(context, "5551700103");
        Device.deliverPushes();
        assertTrue(alice.within(15000, () -> shown(dave.jid) != null));
        // a third joins: the contacts tab shows all three as Vega contacts
        Peer erin = Peer.register(context, "5551700104");
        Device.deliverPushes();
        assertTrue(alice.within(15000, () -> shown(erin.jid) != null));
        ContactsListAdapter contacts = (ContactsListAdapter) ((RecyclerView) alice.top().findViewById(R.id.contacts_list)).getAdapter();
        // Counts list items that are phone contacts already tied to a persisted roster entry; a
        // count of three means each joined contact is shown as a Vega contact.
        assertTrue(alice.within(5000, () -> java.util.stream.IntStream.range(0, contacts.getItemCount()).filter(i -> contacts.getItem(i) instanceof PhoneContactChattable
                && ((PhoneContactChattable) contacts.getItem(i)).getPersistedRosterEntry() != null).count() == 3));
        // Clearing earlier starts means the loop below sees only the activities that the
        // notification tap starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        joined.contentIntent.send();
        String opened = null;
        // Drains every started activity and keeps the chatJid of the last one that carries it, so
        // a later intent without the extra does not erase the value.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            opened = next.hasExtra("chatJid") ? next.getStringExtra("chatJid") : opened;
        }
        assertEquals(carol.jid, opened);
    }

    @Test
    public void missedCallPushShowsTheMissedCallWithAReplyAction() throws Exception {
        Device alice = Device.registered("5551700201", "Alice");
        Bob bob = new Bob(Peer.register(context, "5551700202"));
        VegaService vega = vega(alice);
        bob.aliceJid = vega.getCurrentUserJid();
        vega.getConnectionFactory().getAuthenticatedConnection().disconnect();

        // the caller hangs up before an answer: the missed-call message and the missed-call push
        MissedCallPayload missed = new MissedCallPayload();
        missed.setHadVideo(false);
        bob.send(alice, missed.toJson());
        // The IQ marks this session's call to the user as missed; the test then waits for the
        // server to queue a missed-call push.
        VegaCallIq iq = new VegaCallIq(VegaCallIq.MISSED_CALL_NAMESPACE);
        iq.setType(IQ.Type.set);
        iq.setCallee(bob.aliceJid);
        iq.setSessionId("session-1");
        bob.connection.sendIqRequestAndWaitForResponse(iq);
        assertTrue(alice.within(5000, () -> Main.pushOutbox().stream().anyMatch(push -> "VEGAMissedCall".equals(push.data.get("notification")))));

        Device.deliverPushes();
        assertTrue(alice.within(20000, () -> shown(MessengerServiceImpl.CALLS_NOTIFICATION_TAG) != null));
        assertEquals(1, vega.getMessengerService().loadCallsHistory(CallsFilter.MISSED, null).size());
        Notification notification = shown(MessengerServiceImpl.CALLS_NOTIFICATION_TAG);
        // The reply action is expected to come last among the notification's actions, and its
        // remote inputs let text be typed into it.
        assertEquals(context.getString(R.string.reply), notification.actions[notification.actions.length - 1].title.toString());
        assertNotNull(notification.actions[notification.actions.length - 1].getRemoteInputs());
    }

    @Test
    public void replyTypedInTheMessageNotificationReachesTheSenderAndClearsIt() throws Exception {
        Device alice = Device.registered("5551700301", "Alice");
        Bob bob = new Bob(Peer.register(context, "5551700302"));
        bob.aliceJid = vega(alice).getCurrentUserJid();

        bob.send(alice, new TextPayload("Are you there?").toJson());
        assertTrue(alice.within(20000, () -> shown(MessengerServiceImpl.NEW_MESSAGES_NOTIFICATION_TAG) != null));
        alice.act("reply On my way");
        assertEquals("On my way", bob.decrypt(bob.next(alice)).getText());
        // Sending the reply must also clear the message notification, not only deliver the text.
        assertTrue(alice.within(5000, () -> shown(MessengerServiceImpl.NEW_MESSAGES_NOTIFICATION_TAG) == null));
    }

    @Test
    public void replyFromTheOlderOfTwoChatsNotificationsReachesItsSender() throws Exception {
        Device alice = Device.registered("5551700311", "Alice");
        Bob bob = new Bob(Peer.register(context, "5551700312"));
        Bob carol = new Bob(Peer.register(context, "5551700313"));
        bob.aliceJid = carol.aliceJid = vega(alice).getCurrentUserJid();

        bob.send(alice, new TextPayload("Are you there?").toJson());
        assertTrue(alice.within(20000, () -> shown(MessengerServiceImpl.NEW_MESSAGES_NOTIFICATION_TAG) != null));
        // The first notification is held before the second message arrives, so the reply below
        // goes through the older notification rather than the newest one.
        Notification bobs = shown(MessengerServiceImpl.NEW_MESSAGES_NOTIFICATION_TAG);
        carol.send(alice, new TextPayload("Lunch?").toJson());
        // Two active notifications means the second chat got its own notification instead of
        // replacing the first.
        assertTrue(alice.within(20000, () -> shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length == 2));
        assertTrue(Device.reply(bobs, "On my way"));
        assertEquals("On my way", bob.decrypt(bob.next(alice)).getText());
    }

    @Test
    public void refreshedPushTokenIsSentAndPushesGoToIt() throws Exception {
        Device alice = Device.registered("5551700401", "Alice");
        String aliceJid = vega(alice).getCurrentUserJid();
        // The token from before renewal, which is compared with the one the server uses at the
        // end.
        String old = FirebaseInstanceId.getInstance().getToken();

        // the push service renews the install's token and tells the app
        FirebaseInstanceId.getInstance().deleteInstanceId();
        // Starting the instance-ID service with the token-refresh action runs the app's refresh
        // handling, with no flags and start id 1.
        Robolectric.buildService(InstanceIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        // Going back leaves the app's screens, so the server treats the user as away and pushes
        // the message below, as in the offline-store tests.
        alice.act("wait 1000").act("back");
        Peer.register(context, "5551700402").login(context, "bob").sendStanza(new Message(JidCreate.bareFrom(aliceJid), "while away"));
        assertTrue(alice.within(5000, () -> Main.pushOutbox().stream().anyMatch(push -> push.jid.equals(aliceJid))));
        // The first push for the user carries the token the server holds for it, which must be the
        // new token and differ from the old one.
        Main.Push push = Main.pushOutbox().stream().filter(p -> p.jid.equals(aliceJid)).findFirst().get();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), push.token);
        assertNotEquals(old, push.token);
    }
}
