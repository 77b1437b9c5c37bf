/*
 * Robolectric tests for P2P audio group calls: the app's device (alice) starts a call from the
 * Calls tab, and each Member object acts as a remote phone with its own XMPP connection and WebRTC
 * peer connections. A member decrypts the app's call push, replies with Jingle session-info
 * "ringing" and, once answered, "active". Members then build a full mesh. In each pair the member
 * whose full JID sorts lower sends the offer, and the other sends an invite IQ asking for it. SDP
 * and ICE candidates travel encrypted inside Jingle IQs. The tests then check ICE states, the
 * names on screen, the terminations after hang-up and the stored call-history entry.
 */
package com.quarano.vega.groupcalls;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.calls.CallServiceImpl;
import com.quarano.vega.calls.CallTypeEnum;
import com.quarano.vega.db.model.CallHistoryEntry;
import com.quarano.vega.device.Bob;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.fragment.calls.CallsFilter;
import com.quarano.vega.groupcalls.janus.VideoRoomActivity;
import com.quarano.vega.groupcalls.p2p.P2PCallService;
import com.quarano.vega.roster.contacts.GroupCallMemberSelectorActivity;
import com.quarano.vega.utils.json.JsonUtils;
import com.quarano.vega.xmpp.push.PushTokenStanza;
import com.quarano.vega.device.PeerObserver;
import com.quarano.vega.device.Sdp;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.IceCandidateDetailsExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ParticipantExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RawSessionDetailsExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.Reason;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ReasonPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionInfoPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionInfoType;

import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupCallTest {
    /**
     * The Robolectric application, used to read the device's account name and the app's string
     * resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        // Each test starts from a freshly booted device.
        Device.boot();
        // The microphone permission is granted up front because these are audio calls.
        Device.grant(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void p2pGroupCallFromTheAppConnectsEachPairAndEachMemberHearsTheCallerHangUp() throws Exception {
        Member bob = new Member("5551500002"), carol = new Member("5551500003");
        // The contacts hold the members' numbers, so the member selector can list them by the
        // names that call() looks for.
        Device.addContact("Bob", "+1 555 150 0002");
        Device.addContact("Carol", "+1 555 150 0003");
        Device alice = Device.registered("5551500001", "Alice").act("allow").act("wait 2000");
        call(alice, bob, carol);

        // ring() decrypts the call push, so the test waits until both members have received one.
        assertTrue(alice.within(10000, () -> bob.bob.callPush() != null && carol.bob.callPush() != null));
        bob.ring();
        carol.ring();
        bob.answer();
        carol.answer();
        // The keys are full JIDs. `caller` is the app's JID taken from the push, so the last two
        // checks prove that the member-to-member leg of the mesh also reached ICE CONNECTED.
        assertTrue(alice.within(20000, () -> bob.connected(bob.caller) && carol.connected(carol.caller)
                && bob.connected(carol.full) && carol.connected(bob.full)));
        assertTrue(alice.within(5000, () -> alice.shows("Bob") && alice.shows("Carol")));

        // Hanging up should send a session-terminate to each member, and received() records it in
        // `ended` under the sender's JID.
        alice.act("tap hangUpCall");
        assertTrue(alice.within(10000, () -> bob.ended(bob.caller) && carol.ended(carol.caller)));
        // After the call the video-room screen must be gone, so the top activity can be cast to
        // VegaActivity below.
        assertTrue(alice.within(10000, () -> !(alice.top() instanceof VideoRoomActivity)));
        // Exactly one history entry is expected, of type P2P_GROUP. Its participants are the app's
        // account name plus both members' bare JIDs, and they are compared as sets so their order
        // does not matter.
        List<CallHistoryEntry> calls = ((VegaActivity) alice.top()).getVegaService().getMessengerService().loadCallsHistory(CallsFilter.ALL, null);
        assertEquals(1, calls.size());
        assertEquals(CallTypeEnum.P2P_GROUP, calls.get(0).getType());
        assertEquals(Set.of(AccountManager.get(context).getAccounts()[0].name, bob.bob.peer.jid, carol.bob.peer.jid), Set.copyOf(calls.get(0).getParticipantsList()));
    }

    @Test
    public void aMemberWhoDeclinesShowsAsDeclined() throws Exception {
        Member dave = new Member("5551500102");
        Device.addContact("Dave", "+1 555 150 0102");
        Device alice = Device.registered("5551500101", "Alice").act("allow").act("wait 2000");
        // One member is enough here because the declined state is shown per member.
        call(alice, dave);

        assertTrue(alice.within(10000, () -> dave.bob.callPush() != null));
        dave.ring();
        // The member never answers, so no peer connection exists. Only a session-terminate
        // carrying the DECLINE reason goes to the caller.
        dave.send(JingleAction.SESSION_TERMINATE, dave.caller, jingle -> jingle.setReason(new ReasonPacketExtension(Reason.DECLINE, "", null)));
        assertTrue(alice.within(10000, () -> alice.shows(context.getString(R.string.declined))));
    }

    /** Alice starts an audio group call from the Calls tab with these members, who have written to her. */
    private void call(Device alice, Member... members) throws Exception {
        for (Member member : members) {
            // The member's Bob object needs the app's account name, because it encrypts for that
            // JID and later decrypts the push from it.
            member.bob.aliceJid = AccountManager.get(context).getAccounts()[0].name;
            // A first message from each member makes the app hold that member's key. The "wait
            // 3000" below gives these messages time to arrive before the Calls tab opens.
            member.bob.send(alice, Bob.payload("{\"text\":\"hi\"}"));
        }
        alice.act("wait 3000").act("tap CALLS").act("menu group_call").act("wait 1000");
        // The group_call menu item must open the member selector, or the taps below would miss.
        assertTrue(alice.top() instanceof GroupCallMemberSelectorActivity);
        for (Member member : members) {
            // The name is polled for before it is tapped, because the list may still be filling.
            assertTrue(alice.within(5000, () -> alice.shows(member.name())));
            alice.act("tap " + member.name());
        }
        // The call menu item starts the call with the selected members. Success means the
        // video-room screen comes up.
        alice.act("menu call");
        assertTrue(alice.within(10000, () -> alice.top() instanceof VideoRoomActivity));
    }

    /**
     * A member's phone, scripted: Bob's connection and crypto, the app's Jingle IQs on the P2P group namespaces
     * (as P2PCallService sends them) and one peer connection of the org.webrtc stand-in per other member.
     */
    static class Member {
        /**
         * Supplies the member's connection, key pair and received pushes.
         */
        final Bob bob;
        /**
         * The member's full JID. connect() compares it with a peer's JID to decide which side of a
         * pair sends the offer.
         */
        final String full;
        /**
         * One peer connection per other party in the call, keyed by that party's full JID, the
         * caller included.
         */
        final Map<String, PeerConnection> connections = new ConcurrentHashMap<>();
        /**
         * The last ICE state the Observer reported for each peer. A peer with no entry counts as
         * not connected.
         */
        final Map<String, PeerConnection.IceConnectionState> ice = new ConcurrentHashMap<>();
        /**
         * Transport-info IQs are kept per sender because candidates can arrive before the
         * connection to that sender exists. addCandidates() applies them once it does.
         */
        final Map<String, List<JingleIQ>> candidates = new ConcurrentHashMap<>();
        /**
         * The senders of a session-terminate, recorded even when no connection to them was open.
         */
        final Set<String> ended = ConcurrentHashMap.newKeySet();
        /**
         * The full JIDs known to be in the call: the caller from ring(), and the others from the
         * participants of a content-add.
         */
        final Set<String> inCall = ConcurrentHashMap.newKeySet();
        /**
         * One factory per member, used for each of its peer connections.
         */
        final PeerConnectionFactory factory;
        /**
         * Both come from the call push in ring() and are read on the XMPP handler threads, hence
         * volatile.
         */
        volatile String sessionId, caller;
        /**
         * Gates connect(). Before answer() it returns without doing anything, so peers heard of
         * earlier are only recorded in inCall.
         */
        volatile boolean answered;

        Member(String phone) throws Exception {
            // Registers a separate phone number and account for this member.
            bob = new Bob(Peer.register(RuntimeEnvironment.getApplication(), phone));
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(RuntimeEnvironment.getApplication()).createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            full = bob.connection.getUser().toString();
            // Registers a push token for this member, so a call push has somewhere to go and
            // callPush() can return it.
            bob.connection.sendIqRequestAndWaitForResponse(PushTokenStanza.createToken(PushTokenStanza.NAMESPACE_APNS, "member-" + phone));
            // One handler per namespace. The flag passed to received() tells an invite (a request
            // for an offer) apart from the ordinary Jingle traffic.
            for (String namespace : new String[]{P2PCallService.JINGLE_NAMESPACE, P2PCallService.INVITE_NAMESPACE}) {
                bob.connection.registerIQRequestHandler(new AbstractIqRequestHandler(JingleIQ.ELEMENT_NAME, namespace, IQ.Type.set, IQRequestHandler.Mode.async) {
                    @Override
                    public IQ handleIQRequest(IQ iq) {
                        try {
                            // The cast holds because the handler is registered only for the Jingle
                            // element.
                            received((JingleIQ) iq, P2PCallService.INVITE_NAMESPACE.equals(namespace));
                        } catch (Exception e) {
                            // A failure is printed and the IQ is still acknowledged. A broken
                            // exchange then shows up as a test timing out in within(), not as an
                            // IQ error.
                            e.printStackTrace();
                        }
                        return IQ.createResultIQ(iq);
                    }
                });
            }
        }

        String name() {
            // The name is matched by the prefix of the bare JID. Any JID matching neither prefix
            // yields "Dave".
            return bob.peer.jid.startsWith("15551500002") ? "Bob" : bob.peer.jid.startsWith("15551500003") ? "Carol" : "Dave";
        }

        boolean connected(String peer) {
            // Returns false when no state has been reported yet, since the map lookup yields null.
            return ice.get(peer) == PeerConnection.IceConnectionState.CONNECTED;
        }

        boolean ended(String peer) {
            return ended.contains(peer);
        }

        /** Takes the call push and tells the caller it rings. */
        void ring() {
            // Fails with an exception if no push has arrived yet, which is why the tests wait for
            // callPush() first. The payload is decrypted with the key of `aliceJid`.
            CallPushPayload payload = JsonUtils.gson.fromJson(new String(bob.decryptFrom(bob.aliceJid, bob.callPush().data.get("payload"))), CallPushPayload.class);
            // The push must announce a P2P group call, not another call type.
            assertEquals(CallTypeEnum.P2P_GROUP.getValue(), payload.type);
            sessionId = payload.sessionId;
            caller = payload.caller;
            // Adding the caller means answer() sends it "active", even though the connection to
            // the caller is not started here.
            inCall.add(caller);
            send(JingleAction.SESSION_INFO, caller, jingle -> jingle.setSessionInfo(new SessionInfoPacketExtension(SessionInfoType.ringing)));
        }

        /** Answers: every member it knows of hears it is active; those in the call then connect with it. */
        synchronized void answer() throws Exception {
            // Set before the loop so that connect() no longer returns early. The method is
            // synchronized with received(), so a content-add cannot change inCall halfway through.
            answered = true;
            for (String peer : inCall) {
                send(JingleAction.SESSION_INFO, peer, jingle -> jingle.setSessionInfo(new SessionInfoPacketExtension(SessionInfoType.active)));
                // The leg to the caller is left to the app, which follows "active" with either a
                // session-initiate (answered in received()) or an invite (which makes this member
                // offer).
                if (!peer.equals(caller)) {
                    connect(peer);
                }
            }
        }

        private synchronized void received(JingleIQ jingle, boolean invite) throws Exception {
            // Every map in this class is keyed by this full-JID string.
            String from = jingle.getFrom().toString();
            if (invite) { // the other one asks for the offer
                // An invite means the sender wants this member to make the offer, whatever the JID
                // order. An existing connection means an offer is already under way, so the invite
                // is ignored.
                if (!connections.containsKey(from)) {
                    offer(from);
                }
            } else if (jingle.getAction() == JingleAction.CONTENT_ADD) {
                // The app announces further members in a content-add. Entries without a resource,
                // this member itself and the caller are skipped. The caller's leg is handled
                // apart, and a bare JID cannot key a connection.
                for (ExtensionElement participant : jingle.getExtensions(ParticipantExtension.ELEMENT_NAME, ParticipantExtension.NAMESPACE)) {
                    String jid = ((ParticipantExtension) participant).getJid();
                    if (jid.contains("/") && !jid.equals(full) && !jid.equals(caller)) {
                        inCall.add(jid);
                        connect(jid);
                    }
                }
            } else if (jingle.getAction() == JingleAction.SESSION_INFO && jingle.getSessionInfo() != null
                    && jingle.getSessionInfo().getType() == SessionInfoType.active && !from.equals(caller)) {
                // Another member announced "active". connect() then applies the JID order to
                // decide who offers.
                connect(from);
            } else if (jingle.getAction() == JingleAction.SESSION_INITIATE) {
                // An offer arrived. Creating the connection here also applies candidates that came
                // earlier.
                PeerConnection connection = connection(from);
                // Once the remote offer is set, the answer is created. Once that answer is set as
                // the local description, it goes back as session-accept.
                connection.setRemoteDescription(new Sdp(() -> connection.createAnswer(new Sdp(null) {
                    @Override
                    public void onCreateSuccess(SessionDescription answer) {
                        connection.setLocalDescription(new Sdp(() -> description(JingleAction.SESSION_ACCEPT, from, connection)), answer);
                    }
                }, new MediaConstraints())), new SessionDescription(SessionDescription.Type.OFFER, sdp(jingle)));
            } else if (jingle.getAction() == JingleAction.SESSION_ACCEPT) {
                // The reply to this member's own offer. The connection must already exist, since
                // offer() registered it before sending.
                connections.get(from).setRemoteDescription(new Sdp(null), new SessionDescription(SessionDescription.Type.ANSWER, sdp(jingle)));
            } else if (jingle.getAction() == JingleAction.TRANSPORT_INFO) {
                // Every candidate is stored first. addCandidates() applies them only when a
                // connection exists and otherwise leaves them for connection() to apply.
                candidates.computeIfAbsent(from, k -> new CopyOnWriteArrayList<>()).add(jingle);
                addCandidates(from);
            } else if (jingle.getAction() == JingleAction.SESSION_TERMINATE) {
                ended.add(from);
                // Removing the connection lets a later offer or invite from the same peer start a
                // new one.
                PeerConnection connection = connections.remove(from);
                if (connection != null) {
                    connection.close();
                }
            }
        }

        /** Of two members in the call, the one with the smaller full JID makes the offer; the other asks for it. */
        private void connect(String peer) throws Exception {
            // Returns early before answering, and when a connection to this peer is already open
            // or being set up.
            if (!answered || connections.containsKey(peer)) {
                return;
            }
            // Plain string order breaks the tie. If this member is "a@h/1" and the peer is
            // "b@h/1", the comparison is negative, so this member offers and the peer only asks
            // for the offer, so a pair never crosses two offers.
            if (full.compareTo(peer) < 0) {
                offer(peer);
            } else {
                // The request goes on the invite namespace. The receiver's handler therefore marks
                // it as an invite and makes the offer.
                JingleIQ ask = new JingleIQ(JingleIQ.ELEMENT_NAME, P2PCallService.INVITE_NAMESPACE);
                ask.setType(IQ.Type.set);
                ask.setAction(JingleAction.SESSION_INITIATE);
                ask.setSID(sessionId);
                ask.setTo(JidCreate.from(peer));
                bob.connection.sendStanza(ask);
            }
        }

        private void offer(String to) {
            // The connection is registered before the offer is created, so an invite racing in
            // from the same peer finds it and makes no second offer.
            PeerConnection connection = connection(to);
            connection.createOffer(new Sdp(null) {
                @Override
                public void onCreateSuccess(SessionDescription offer) {
                    // The session-initiate is sent only after the local description is set,
                    // because description() reads it from the connection.
                    connection.setLocalDescription(new Sdp(() -> description(JingleAction.SESSION_INITIATE, to, connection)), offer);
                }
            }, new MediaConstraints());
        }

        private PeerConnection connection(String peer) {
            // Each connection reports its own peer's ICE events through an Observer bound to that
            // peer.
            PeerConnection connection = factory.createPeerConnection(CallServiceImpl.createRTCConfiguration(CallServiceImpl.getIceServersConfig(), false),
                    new MediaConstraints(), new Observer(peer));
            MediaStream audio = factory.createLocalMediaStream("member_audio");
            audio.addTrack(factory.createAudioTrack("member_audio_track", factory.createAudioSource(new MediaConstraints())));
            // Each connection gets an audio stream of its own, created from this member's factory.
            connection.addStream(audio);
            // This replaces any earlier map entry for the same peer without closing it. It runs
            // before addCandidates() so that candidates already stored find the connection.
            connections.put(peer, connection);
            addCandidates(peer);
            return connection;
        }

        private void addCandidates(String peer) {
            PeerConnection connection = connections.get(peer);
            // With no connection, the list is empty and nothing is applied. Otherwise every
            // candidate stored for this peer is applied.
            for (JingleIQ jingle : connection == null ? List.<JingleIQ>of() : candidates.getOrDefault(peer, List.of())) {
                IceCandidateDetailsExtension candidate = jingle.getExtension(IceCandidateDetailsExtension.ELEMENT_NAME, IceCandidateDetailsExtension.ENCRYPTED_NAMESPACE);
                // The candidate SDP is decrypted with the sending peer's key. The extension's name
                // supplies the media id.
                connection.addIceCandidate(new IceCandidate(candidate.getName(), candidate.getIndex(), new String(bob.decryptFrom(peer, candidate.getSdp()))));
            }
        }

        private String sdp(JingleIQ jingle) {
            // The session description travels in the encrypted raw-session namespace and is
            // decrypted with the key of the IQ's sender.
            RawSessionDetailsExtension raw = jingle.getExtension(RawSessionDetailsExtension.ELEMENT_NAME, RawSessionDetailsExtension.NAMESPACE_ENCRYPTED);
            return new String(bob.decryptFrom(jingle.getFrom().toString(), raw.getSessionDetails()));
        }

        private void description(JingleAction action, String to, PeerConnection connection) {
            // The SDP is encrypted for the recipient. The 200 is passed on as it stands.
            send(action, to, jingle -> jingle.addExtension(new RawSessionDetailsExtension(
                    bob.encryptFor(to, connection.getLocalDescription().description.getBytes()), 200, RawSessionDetailsExtension.NAMESPACE_ENCRYPTED)));
        }

        /** A Jingle IQ of the P2P group namespace in this session, as P2PCallService.createJingle makes it. */
        void send(JingleAction action, String to, java.util.function.Consumer<JingleIQ> fill) {
            try {
                // Every IQ this member sends goes on the Jingle namespace, not the invite one.
                JingleIQ jingle = new JingleIQ(JingleIQ.ELEMENT_NAME, P2PCallService.JINGLE_NAMESPACE);
                jingle.setType(IQ.Type.set);
                jingle.setAction(action);
                // The session id comes from ring(), so it is null if send() is called before the
                // push was read.
                jingle.setSID(sessionId);
                jingle.setTo(JidCreate.from(to));
                // The caller's consumer adds the action-specific payload before the IQ goes out.
                fill.accept(jingle);
                bob.connection.sendStanza(jingle);
            } catch (Exception e) {
                // The checked exceptions of JID parsing and sending are wrapped, so lambdas and
                // callbacks can call this method.
                throw new IllegalStateException(e);
            }
        }

        /**
         * One observer per peer connection. It forwards local candidates to that peer and records
         * the connection's ICE state under the peer's JID.
         */
        private class Observer extends PeerObserver {
            private final String peer;

            Observer(String peer) {
                this.peer = peer;
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                // Each local candidate is encrypted for that peer and sent as a transport-info IQ
                // in this session.
                send(JingleAction.TRANSPORT_INFO, peer, jingle -> jingle.addExtension(new IceCandidateDetailsExtension(
                        bob.encryptFor(peer, candidate.sdp.getBytes()), candidate.sdpMid, candidate.sdpMLineIndex, IceCandidateDetailsExtension.ENCRYPTED_NAMESPACE)));
            }

            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                // Feeds connected(), which the tests poll.
                ice.put(peer, state);
            }

        }
    }

}
