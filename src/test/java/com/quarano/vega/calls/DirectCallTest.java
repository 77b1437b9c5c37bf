/*
 * End-to-end call tests between the app, run as a Device, and a second user driven through Phone,
 * which speaks Jingle over Bob's XMPP connection and holds its own WebRTC peer connection. The
 * tests cover an answered outgoing call with mute, hangup and call history; an incoming call that
 * is declined and becomes a missed call with a notification; a hangup before answer, which sends
 * the missed-call push and message; and a call to the app while it is offline, rung through a
 * delivered push. Every Jingle set IQ that Bob receives is kept in Phone.received, and Phone.await
 * polls that list. Pushes are checked in Main's push outbox.
 */
package com.quarano.vega.calls;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import android.content.Context;

import com.quarano.vega.VegaActivity;
import com.quarano.vega.VegaApplication;
import com.quarano.vega.VegaService;
import com.quarano.vega.chat.ChatActivity;
import com.quarano.vega.db.model.CallHistoryEntry;
import com.quarano.vega.device.Bob;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.fragment.calls.CallsFilter;
import com.quarano.vega.messenger.MessengerService;
import com.quarano.vega.messenger.MessengerServiceImpl;
import com.quarano.vega.messenger.payloads.MissedCallPayload;
import com.quarano.vega.xmpp.calls.VegaCallIq;
import com.quarano.vega.xmpp.push.PushTokenStanza;
import com.quarano.vega.device.PeerObserver;
import com.quarano.vega.device.Sdp;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.IceCandidateDetailsExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RawSessionDetailsExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.Reason;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionContentInfoType;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionInfoPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionInfoType;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.VegaSessionInfoPacketExtension;

import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.server.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DirectCallTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
        // Every test makes or takes an audio call, so this permission is granted before each one.
        Device.grant(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void audioCallAnsweredConnectsBothAndAfterHangupIsInTheHistoryWithItsDuration() throws Exception {
        Phone bob = new Phone(new Bob(Peer.register(context, "5551400002")));
        Device.addContact("Bob", "+1 555 140 0002");
        Device alice = Device.registered("5551400001", "Alice").act("allow").act("wait 2000");
        // The message is sent before the call, so the chat can later be checked for both the
        // message and the call-ended entry.
        callFromChat(alice, "+1 555 140 0002", "type message_input hello bob", "tap send_message");

        JingleIQ offer = bob.await(alice, JingleAction.SESSION_INITIATE);
        // The incoming-call push must go to Bob's JID and carry the same session id as the offer.
        assertTrue(pushed(bob, "VEGAIncomingCall", offer.getSID()));
        // answer() decrypts the offer's SDP, replies with a session-accept carrying Bob's own
        // description, and then adds the candidates already received.
        bob.answer(offer);
        // The test waits for both sides: the app's call state and Bob's ICE state, which
        // onIceConnectionChange updates.
        assertTrue(alice.within(10000, () -> state(alice) == CallStateEnum.IN_CALL
                && bob.ice == PeerConnection.IceConnectionState.CONNECTED));
        // muting tells the other side, as it reads it
        alice.act("tap turn_audio");
        // Muting must arrive as a session-info whose Vega info marks audio as off.
        assertEquals(SessionContentInfoType.off, bob.await(alice, JingleAction.SESSION_INFO).getVegaSessionInfo().getSessionContentInfo("audio"));
        // The one-second wait keeps the recorded duration at 1000 ms or more, as checked below.
        alice.act("wait 1000").act("tap hangUpCall");
        bob.await(alice, JingleAction.SESSION_TERMINATE);

        assertTrue(alice.within(5000, () -> !(alice.top() instanceof CallActivity)));
        // the chat lists the message from before the call and the call
        assertTrue(alice.within(5000, () -> alice.shows("hello bob") && alice.shows(context.getString(com.quarano.vega.R.string.call_ended))));
        List<CallHistoryEntry> calls = messenger(alice).loadCallsHistory(CallsFilter.ALL, null);
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).getAnswered());
        assertTrue(calls.get(0).getDuration() >= 1000);
        assertEquals(bob.bob.peer.jid, calls.get(0).getJid());
        // and the calls tab lists it with its duration
        alice.act("back").act("tap CALLS");
        // The duration is formatted with the app's own DateUtils, so the text shown on the calls
        // tab matches exactly.
        String duration = com.quarano.vega.utils.DateUtils.formatCallTime(calls.get(0).getDuration());
        assertTrue(alice.within(5000, () -> alice.shows(duration)));
    }

    @Test
    public void incomingCallDeclinedIsAMissedCallWithTheNotification() throws Exception {
        Device alice = Device.registered("5551400101", "Alice");
        Phone bob = new Phone(new Bob(Peer.register(context, "5551400102")));
        // Bob calls the full JID of the app's authenticated connection, and every later IQ that
        // jingle() builds goes to that address.
        bob.call(vega(alice).getConnectionFactory().getAuthenticatedConnection().getUser().toString());
        assertTrue(alice.within(10000, () -> ringing(alice)));
        // The app reports that it is ringing with a session-info before the user acts.
        bob.await(alice, JingleAction.SESSION_INFO);

        alice.act("tap reject_call");
        JingleIQ terminate = bob.await(alice, JingleAction.SESSION_TERMINATE);
        // Rejecting the call must end the session with the decline reason.
        assertEquals(Reason.DECLINE, terminate.getReason().getReason());
        // the caller's app tells of the declined call with a missed-call message
        MissedCallPayload missed = new MissedCallPayload();
        missed.setHadVideo(false);
        // The missed-call message is encrypted and sent as the caller's app would send it. The
        // test then waits up to 15 s for the calls notification and checks that the missed filter
        // lists Bob's call.
        bob.bob.send(alice, missed.toJson());
        assertTrue(alice.within(15000, () -> notification(MessengerServiceImpl.CALLS_NOTIFICATION_TAG) != null));
        List<CallHistoryEntry> calls = messenger(alice).loadCallsHistory(CallsFilter.MISSED, null);
        assertEquals(1, calls.size());
        assertEquals(bob.bob.peer.jid, calls.get(0).getJid());
    }

    @Test
    public void hangupBeforeAnswerSendsCallMissedAndTheMissedCallMessage() throws Exception {
        Phone bob = new Phone(new Bob(Peer.register(context, "5551400202")));
        Device.addContact("Bob", "+1 555 140 0202");
        Device alice = Device.registered("5551400201", "Alice").act("allow").act("wait 2000");
        callFromChat(alice, "+1 555 140 0202");
        JingleIQ offer = bob.await(alice, JingleAction.SESSION_INITIATE);
        // Bob's ringing session-info moves the app to RINGING, so the hangup that follows comes
        // before any answer.
        bob.ringing(offer);
        assertTrue(alice.within(5000, () -> state(alice) == CallStateEnum.RINGING));

        alice.act("tap hangUpCall");
        bob.await(alice, JingleAction.SESSION_TERMINATE);
        // Hanging up before the answer pushes a missed-call notice to Bob with the offer's session
        // id.
        assertTrue(alice.within(5000, () -> pushed(bob, "VEGAMissedCall", offer.getSID())));
        // The next message Bob gets from the app must decrypt to a MissedCallPayload.
        assertTrue(bob.bob.decrypt(bob.bob.next(alice)) instanceof MissedCallPayload);
        List<CallHistoryEntry> calls = messenger(alice).loadCallsHistory(CallsFilter.ALL, null);
        assertEquals(1, calls.size());
        assertEquals(false, calls.get(0).getAnswered());
        // The history entry is an outgoing call that was never answered.
        assertEquals(false, calls.get(0).getIncoming());
    }

    @Test
    public void callToTheAppWhileOfflineRingsWhenThePushIsDeliveredAndIsAnswered() throws Exception {
        Device alice = Device.registered("5551400301", "Alice");
        Phone bob = new Phone(new Bob(Peer.register(context, "5551400302")));
        String aliceJid = vega(alice).getCurrentUserJid();
        alice.act("back"); // the app leaves the screen: offline
        Main.takePushes(); // (those of earlier tests are not for this phone)

        String sessionId = JingleIQ.generateSID();
        // Before any offer, Bob announces a new call to the app's JID under a fresh session id.
        // The server must queue a push carrying that id, which the next line checks.
        VegaCallIq callNew = new VegaCallIq(VegaCallIq.NEW_CALL_NAMESPACE);
        callNew.setType(IQ.Type.set);
        callNew.setCallee(aliceJid);
        callNew.setSessionId(sessionId);
        bob.bob.connection.sendIqRequestAndWaitForResponse(callNew);
        assertTrue(Main.pushOutbox().stream().anyMatch(push -> push.jid.equals(aliceJid) && sessionId.equals(push.data.get("sessionId"))));

        Device.deliverPushes();
        // Once the push is delivered, the app answers with a session-info under the same session
        // id.
        JingleIQ ringing = bob.await(alice, JingleAction.SESSION_INFO);
        assertEquals(sessionId, ringing.getSID());
        // Bob sends his offer to the full JID that session-info came from, and reuses the session
        // id so the app can match it with the pushed call.
        bob.call(ringing.getFrom().toString(), sessionId);
        assertTrue(alice.within(10000, () -> ringing(alice)));

        alice.act("tap answer_call");
        // accepted() applies the app's encrypted answer to Bob's connection.
        bob.accepted(bob.await(alice, JingleAction.SESSION_ACCEPT));
        assertTrue(alice.within(10000, () -> state(alice) == CallStateEnum.IN_CALL
                && bob.ice == PeerConnection.IceConnectionState.CONNECTED));
    }

    /** Whether the call screen is up, ringing. */
    private static boolean ringing(Device device) {
        // If there is no top activity or the ringing frame is missing, a NullPointerException is
        // thrown; it is caught and counted as not ringing, so the callers' polling keeps going.
        try {
            return device.top() instanceof CallActivity && device.top().findViewById(com.quarano.vega.R.id.ringing_frame).isShown();
        } catch (NullPointerException noScreen) {
            return false;
        }
    }

    /**
     * The outbox is only read here, not drained, so a match means a push with this notification
     * name and session id was queued at some point.
     */
    private boolean pushed(Phone to, String notification, String sessionId) {
        return Main.pushOutbox().stream().anyMatch(push -> push.jid.equals(to.bob.peer.jid)
                && notification.equals(push.data.get("notification")) && sessionId.equals(push.data.get("sessionId")));
    }

    private Notification notification(String tag) {
        // Scans the active notifications that Robolectric records and returns the first one with
        // this tag. It returns null when there is none, and the callers poll until it is not null.
        for (StatusBarNotification shown : shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            if (tag.equals(shown.getTag())) {
                return shown.getNotification();
            }
        }
        return null;
    }

    private static VegaService vega(Device device) {
        // The cast assumes the top activity is a VegaActivity; any other screen throws
        // ClassCastException.
        return ((VegaActivity) device.top()).getVegaService();
    }

    private static void callFromChat(Device device, String number, String... inChat) throws Exception {
        // Opens a chat by phone number and waits up to 20 s for the chat screen with its bound
        // service. It then runs the given chat actions in order, starts the call from the menu,
        // and waits for the call screen.
        device.act("menu chat_by_phone").act("type phone_number " + number).act("tap Chat");
        assertTrue(device.within(20000, () -> device.top() instanceof ChatActivity && ((VegaActivity) device.top()).getVegaService() != null));
        for (String action : inChat) {
            device.act(action);
        }
        device.act("menu item_call");
        assertTrue(device.within(20000, () -> device.top() instanceof CallActivity));
    }

    private static CallStateEnum state(Device device) {
        // Reads the call state held by the application's call-state lock.
        return ((VegaApplication) device.top().getApplication()).getCallStateLock().getCallState();
    }

    private static MessengerService messenger(Device device) {
        return ((VegaActivity) device.top()).getVegaService().getMessengerService();
    }

    /** The second phone in a call: Bob's Jingle, with his own peer connection from the stand-in. */
    static class Phone extends PeerObserver {
        final Bob bob;
        /**
         * The IQ handler runs asynchronously and adds to this list while the test thread iterates
         * over it, so a copy-on-write list is used. Entries are never removed.
         */
        final List<JingleIQ> received = new CopyOnWriteArrayList<>();
        /**
         * Written on the WebRTC callback thread and read by the test's polling lambdas.
         */
        volatile PeerConnection.IceConnectionState ice;
        /**
         * Stays null until createConnection. addCandidate drops candidates while it is null, and
         * answer() and accepted() replay them from received.
         */
        PeerConnection connection;
        /**
         * The Jingle stanza whose session id, initiator and sender every IQ built by jingle()
         * reuses.
         */
        JingleIQ session;

        Phone(Bob bob) throws Exception {
            this.bob = bob;
            // Bob's push token is registered first; the tests later look for pushes addressed to
            // his JID.
            bob.connection.sendIqRequestAndWaitForResponse(PushTokenStanza.createToken(PushTokenStanza.NAMESPACE_APNS, "bob-" + bob.peer.jid));
            // Each Jingle set IQ is recorded, any candidate it carries is applied, and a result IQ
            // is returned.
            bob.connection.registerIQRequestHandler(new AbstractIqRequestHandler(JingleIQ.ELEMENT_NAME, JingleIQ.NAMESPACE, IQ.Type.set, IQRequestHandler.Mode.async) {
                @Override
                public IQ handleIQRequest(IQ iq) {
                    received.add((JingleIQ) iq);
                    addCandidate((JingleIQ) iq);
                    return IQ.createResultIQ(iq);
                }
            });
        }

        JingleIQ await(Device device, JingleAction action) throws Exception {
            // The one-element array lets the lambda hand back the match.
            JingleIQ[] found = new JingleIQ[1];
            // Polls for up to 15 s and returns the earliest IQ with the action, in arrival order.
            // Since received is never cleared, a second IQ with the same action is not returned
            // while an earlier one is still in the list.
            assertTrue(action + " not received", device.within(15000, () -> {
                for (JingleIQ jingle : received) {
                    if (jingle.getAction() == action) {
                        found[0] = jingle;
                        return true;
                    }
                }
                return false;
            }));
            return found[0];
        }

        /** Calls the app user at this full JID as the app would: an offer, encrypted, with the audio/video state. */
        void call(String to) throws Exception {
            call(to, JingleIQ.generateSID());
        }

        void call(String to, String sessionId) throws Exception {
            // The session is built locally. Its sender is set to the callee, so jingle() addresses
            // every later IQ there.
            session = new JingleIQ();
            session.setSID(sessionId);
            session.setInitiator(bob.peer.jid);
            session.setFrom(org.jxmpp.jid.impl.JidCreate.from(to));
            // Kept in bare form as the responder of sessions Bob starts.
            bob.aliceJid = session.getFrom().asBareJid().toString();
            createConnection();
            // createOffer, then setLocalDescription, then send the session-initiate. Each step
            // runs in the success callback of the one before, so the offer is sent only after the
            // local description is set.
            connection.createOffer(new Sdp(null) {
                @Override
                public void onCreateSuccess(SessionDescription offer) {
                    connection.setLocalDescription(new Sdp(() -> send(JingleAction.SESSION_INITIATE)), offer);
                }
            }, new MediaConstraints());
        }

        /** The app's answer to Bob's offer. */
        void accepted(JingleIQ accept) throws Exception {
            RawSessionDetailsExtension raw = accept.getExtension(RawSessionDetailsExtension.ELEMENT_NAME, RawSessionDetailsExtension.NAMESPACE_ENCRYPTED);
            // The SDP is decrypted against the sender's bare JID and applied as the answer.
            String sdp = new String(bob.decryptData(accept.getFrom().asBareJid().toString(), raw.getSessionDetails()));
            connection.setRemoteDescription(new Sdp(null), new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            // Candidates that arrived before Bob's connection existed were dropped by
            // addCandidate, so they are applied here.
            for (JingleIQ jingle : received) {
                addCandidate(jingle);
            }
        }

        /** The callee's phone tells it rings. */
        void ringing(JingleIQ offer) throws Exception {
            session = offer;
            JingleIQ ringing = jingle(JingleAction.SESSION_INFO);
            // The offer is taken as the session, so this session-info carries its session id and
            // goes back to the offer's sender.
            ringing.setSessionInfo(new SessionInfoPacketExtension(SessionInfoType.ringing));
            bob.connection.sendStanza(ringing);
        }

        private void createConnection() {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(RuntimeEnvironment.getApplication()).createInitializationOptions());
            PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            // addCandidate is synchronized on this Phone and reads the connection from the IQ
            // handler thread, so the field is assigned under the same lock.
            synchronized (this) {
                connection = factory.createPeerConnection(CallServiceImpl.createRTCConfiguration(CallServiceImpl.getIceServersConfig(), true),
                        new MediaConstraints(), this);
            }
            // A local audio stream is added, so the offer or answer includes audio.
            MediaStream audio = factory.createLocalMediaStream("bob_audio");
            audio.addTrack(factory.createAudioTrack("bob_audio_track", factory.createAudioSource(new MediaConstraints())));
            connection.addStream(audio);
        }

        /** Answers the offer as the app would: its own answer, encrypted, with the audio/video state. */
        void answer(JingleIQ offer) throws Exception {
            session = offer;
            RawSessionDetailsExtension raw = offer.getExtension(RawSessionDetailsExtension.ELEMENT_NAME, RawSessionDetailsExtension.NAMESPACE_ENCRYPTED);
            String sdp = new String(bob.decryptData(offer.getFrom().asBareJid().toString(), raw.getSessionDetails()));
            createConnection();
            // Sets the app's offer as the remote description, then creates the answer, sets it
            // locally and sends the session-accept, each step in the success callback of the one
            // before.
            connection.setRemoteDescription(new Sdp(() -> connection.createAnswer(new Sdp(null) {
                @Override
                public void onCreateSuccess(SessionDescription answer) {
                    connection.setLocalDescription(new Sdp(() -> send(JingleAction.SESSION_ACCEPT)), answer);
                }
            }, new MediaConstraints())), new SessionDescription(SessionDescription.Type.OFFER, sdp));
            // Applies the candidates that arrived before the connection was created.
            for (JingleIQ jingle : received) {
                addCandidate(jingle);
            }
        }

        /** An offer or answer with Bob's description, encrypted, and his audio/video state. */
        private void send(JingleAction action) {
            try {
                JingleIQ accept = jingle(action);
                // The local SDP is encrypted for the session's peer; the Vega info then marks the
                // session active, with audio on and video off.
                accept.addExtension(new RawSessionDetailsExtension(bob.encryptData(connection.getLocalDescription().description.getBytes()),
                        200, RawSessionDetailsExtension.NAMESPACE_ENCRYPTED));
                VegaSessionInfoPacketExtension info = new VegaSessionInfoPacketExtension(SessionInfoType.active);
                info.setSessionContentInfo("audio", SessionContentInfoType.ok);
                info.setSessionContentInfo("video", SessionContentInfoType.off);
                accept.setVegaSessionInfo(info);
                bob.connection.sendStanza(accept);
            } catch (Exception e) {
                // send runs inside WebRTC callbacks, so checked exceptions are rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        JingleIQ jingle(JingleAction action) {
            JingleIQ jingle = new JingleIQ();
            jingle.setType(IQ.Type.set);
            jingle.setAction(action);
            jingle.setSID(session.getSID());
            jingle.setInitiator(session.getInitiator());
            // If Bob started the session, the responder is the app's bare JID; otherwise it is
            // Bob. For example, in answer() the session is the app's offer, so the session-accept
            // names Bob as the responder.
            jingle.setResponder(bob.peer.jid.equals(session.getInitiator()) ? bob.aliceJid : bob.peer.jid);
            jingle.setTo(session.getFrom());
            return jingle;
        }

        private synchronized void addCandidate(JingleIQ jingle) {
            IceCandidateDetailsExtension candidate = jingle.getExtension(IceCandidateDetailsExtension.ELEMENT_NAME, IceCandidateDetailsExtension.ENCRYPTED_NAMESPACE);
            // Only a transport-info carrying an encrypted candidate is applied, and only once the
            // connection exists; anything else is ignored.
            if (connection == null || candidate == null || jingle.getAction() != JingleAction.TRANSPORT_INFO) {
                return;
            }
            try {
                // The candidate's SDP is decrypted against the sender's bare JID. Its media id and
                // line index are taken from the extension.
                String sdp = new String(bob.decryptData(jingle.getFrom().asBareJid().toString(), candidate.getSdp()));
                connection.addIceCandidate(new IceCandidate(candidate.getName(), candidate.getIndex(), sdp));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            try {
                // Each local candidate goes to the peer as a transport-info carrying its encrypted
                // SDP, media id and line index.
                JingleIQ jingle = jingle(JingleAction.TRANSPORT_INFO);
                jingle.addExtension(new IceCandidateDetailsExtension(bob.encryptData(candidate.sdp.getBytes()), candidate.sdpMid,
                        candidate.sdpMLineIndex, IceCandidateDetailsExtension.ENCRYPTED_NAMESPACE));
                bob.connection.sendStanza(jingle);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            ice = state;
        }

    }

}
