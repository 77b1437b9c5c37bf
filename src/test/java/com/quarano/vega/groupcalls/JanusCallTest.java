/*
 * Robolectric tests for Janus video-room group calls and the echo test. The group-calls factory is
 * forced to Janus through a system property. Each Member acts as a remote phone. It talks to the
 * app with Jingle IQs on VideoRoomService's namespace and to the gateway through its REST
 * interface over HTTP. A ringing member receives the encrypted room details from the app, then
 * joins the room as a publisher by sending an SDP offer in a "configure" request. The tests check
 * the server's Janus.rooms() and Janus.connected(), the app's screen and its call history. In
 * another test a member creates and hosts a room and calls the app itself.
 */
package com.quarano.vega.groupcalls;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Context;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.calls.CallServiceImpl;
import com.quarano.vega.calls.CallTypeEnum;
import com.quarano.vega.db.model.CallHistoryEntry;
import com.quarano.vega.device.Bob;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.fragment.calls.CallsFilter;
import com.quarano.vega.groupcalls.janus.EchoTestActivity;
import com.quarano.vega.groupcalls.janus.VideoRoomActivity;
import com.quarano.vega.groupcalls.janus.VideoRoomService;
import com.quarano.vega.groupcalls.janus.VideoRoomSessionDetailsPayload;
import com.quarano.vega.groupcalls.parametrization.JanusGroupCallsFactory;
import com.quarano.vega.roster.contacts.GroupCallMemberSelectorActivity;
import com.quarano.vega.utils.json.JsonUtils;
import com.quarano.vega.xmpp.calls.VegaCallIq;
import com.quarano.vega.xmpp.push.PushTokenStanza;
import com.quarano.vega.device.PeerObserver;
import com.quarano.vega.device.Sdp;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ParticipantExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RawSessionDetailsExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.Reason;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ReasonPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionContentInfoType;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionInfoPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionInfoType;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.VegaSessionInfoPacketExtension;

import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import standin.server.Janus;
import standin.server.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Janus video-room group calls and the echo test, against the gateway stand-in (vega.groupcalls=janus). */
@RunWith(RobolectricTestRunner.class)
public class JanusCallTest {
    static {
        System.setProperty("vega.groupcalls", "janus"); // before the app's BuildConfig loads in this JVM
    }

    /**
     * The Robolectric application, used for the account name and the app's strings.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
        Device.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Fails at once if BuildConfig was loaded with a different group-calls factory before the
        // property took effect.
        assertTrue(BuildConfig.GROUP_CALLS_FACTORY instanceof JanusGroupCallsFactory);
    }

    @Test
    public void janusCallFromTheAppSubscribesEachMemberRemovesOneWhoLeavesAndDestroysTheRoom() throws Exception {
        Member bob = new Member("5551500112", "Bob"), carol = new Member("5551500113", "Carol");
        Device alice = Device.registered("5551500111", "Alice").act("allow").act("wait 2000");
        // Rooms left by other tests in the same JVM are snapshotted. The call must add exactly one
        // room, and hanging up must bring the set back to this snapshot.
        Set<Long> earlier = Set.copyOf(Janus.rooms().keySet()); // of this JVM's other tests
        call(alice, bob, carol);
        assertTrue(alice.within(10000, () -> Janus.rooms().size() == earlier.size() + 1));

        assertTrue(alice.within(10000, () -> bob.bob.callPush() != null && carol.bob.callPush() != null));
        bob.ring();
        carol.ring();
        // join() reads `details.roomId`, so the room details the app sends after the ringing must
        // have arrived first.
        assertTrue(alice.within(10000, () -> bob.details != null && carol.details != null));
        bob.join();
        carol.join();
        // The app must be subscribed as a listener to each member's published feed.
        assertTrue(alice.within(20000, () -> Janus.connected().containsAll(List.of("listener " + bob.bob.peer.jid, "listener " + carol.bob.peer.jid))));
        assertTrue(alice.within(5000, () -> alice.shows("Bob") && alice.shows("Carol")));

        // CANCEL makes this a leave, not a decline. The app should drop only that member from the
        // screen.
        carol.leave(Reason.CANCEL);
        assertTrue(alice.within(10000, () -> !alice.shows("Carol") && alice.shows("Bob")));

        alice.act("tap hangUpCall");
        // Hanging up must destroy the room on the gateway and close the video-room screen.
        assertTrue(alice.within(10000, () -> Janus.rooms().keySet().equals(earlier) && !(alice.top() instanceof VideoRoomActivity)));
        List<CallHistoryEntry> calls = ((VegaActivity) alice.top()).getVegaService().getMessengerService().loadCallsHistory(CallsFilter.ALL, null);
        assertEquals(1, calls.size());
        // Only the type is checked here, not the participants.
        assertEquals(CallTypeEnum.JANUS_GROUP, calls.get(0).getType());
    }

    @Test
    public void aMemberWhoDeclinesShowsAsDeclined() throws Exception {
        Member dave = new Member("5551500132", "Dave");
        Device alice = Device.registered("5551500131", "Alice").act("allow").act("wait 2000");
        call(alice, dave);
        assertTrue(alice.within(10000, () -> dave.bob.callPush() != null));
        dave.ring();
        // A member declines after receiving the details but before joining the gateway.
        assertTrue(alice.within(10000, () -> dave.details != null));
        // Since the member never joined, `handle` is null and leave() sends only the
        // content-remove with DECLINE.
        dave.leave(Reason.DECLINE);
        assertTrue(alice.within(10000, () -> alice.shows(context.getString(R.string.declined))));
    }

    @Test
    public void aJanusCallToTheAppRingsAndJoinsTheRoomWhenAnswered() throws Exception {
        Member olga = new Member("5551500142", "Olga");
        Device alice = Device.registered("5551500141", "Alice").act("allow").act("wait 2000");
        String aliceJid = AccountManager.get(context).getAccounts()[0].name;
        olga.bob.aliceJid = aliceJid;
        olga.bob.send(alice, Bob.payload("{\"text\":\"hi\"}"));
        // The call push below is encrypted to this member, so its key must be in place before the
        // member calls.
        assertTrue(alice.within(10000, () -> alice.shows("hi"))); // her key, which the call push is encrypted to, is in place
        olga.host(aliceJid);
        // The server must have queued a push for the app's account before "deliver" hands it to
        // the device.
        assertTrue(alice.within(5000, () -> Main.pushOutbox().stream().anyMatch(push -> push.jid.equals(aliceJid))));
        alice.act("deliver");
        // The member's handler sets `caller` when the app's ringing arrives, which shows that the
        // app answered the push by ringing back.
        assertTrue(alice.within(10000, () -> alice.top() instanceof VideoRoomActivity && olga.caller != null));
        alice.act("tap answer_call");
        // Answering makes the app publish in the room and subscribe to the hosting member's feed.
        assertTrue(alice.within(20000, () -> Janus.connected().containsAll(List.of("publisher " + aliceJid, "listener " + olga.bob.peer.jid))));
    }

    @Test
    public void theEchoTestConnects() throws Exception {
        Device alice = Device.registered("5551500121", "Alice").act("allow").act("wait 2000");
        alice.act("tap CALLS").act("menu echo_test");
        assertTrue(alice.within(5000, () -> alice.top() instanceof EchoTestActivity));
        // The echo test needs no members. It shows only as an "echotest" entry among the server's
        // connections.
        assertTrue(alice.within(10000, () -> Janus.connected().contains("echotest")));
        alice.act("tap hangUpCall");
        // Hanging up must also drop the gateway connection, not only close the screen.
        assertTrue(alice.within(5000, () -> !(alice.top() instanceof EchoTestActivity) && !Janus.connected().contains("echotest")));
    }

    /** Alice starts an audio group call from the Calls tab with these members, who have written to her. */
    private void call(Device alice, Member... members) throws Exception {
        for (Member member : members) {
            // Bob encrypts for and decrypts from this account name. The first message gives the
            // app the member's key.
            member.bob.aliceJid = AccountManager.get(context).getAccounts()[0].name;
            member.bob.send(alice, Bob.payload("{\"text\":\"hi\"}"));
        }
        // The wait gives the members' messages time to arrive before the Calls tab opens.
        alice.act("wait 3000").act("tap CALLS").act("menu group_call").act("wait 1000");
        assertTrue(alice.top() instanceof GroupCallMemberSelectorActivity);
        for (Member member : members) {
            // The name is polled for before it is tapped, because the list may still be filling.
            assertTrue(alice.within(5000, () -> alice.shows(member.name)));
            alice.act("tap " + member.name);
        }
        // The call menu item starts the call with the selected members.
        alice.act("menu call");
        assertTrue(alice.within(10000, () -> alice.top() instanceof VideoRoomActivity));
    }

    /**
     * A member's phone, scripted: Bob's connection and crypto, the Jingle IQs of the Janus group namespace as
     * VideoRoomService sends them, and the gateway's REST interface with a peer connection of the org.webrtc stand-in.
     */
    static class Member {
        /**
         * Supplies the member's connection, key pair and received pushes.
         */
        final Bob bob;
        /**
         * The contact name that the app's selector and call screen show.
         */
        final String name;
        /**
         * Taken from the call push, or when hosting set to the sender of the app's ringing. send()
         * always addresses `caller`.
         */
        volatile String sessionId, caller;
        /**
         * The room id, pin and admin secret, either received from the app or created by host().
         */
        volatile VideoRoomSessionDetailsPayload details;
        /**
         * Set only once host() has published, so the handler answers ringing with the room details
         * only from then on.
         */
        private volatile boolean hosting;
        /**
         * The gateway path "/session/handle" of this member's video-room plugin handle. It stays
         * null until the member joins or hosts.
         */
        private String handle;

        Member(String phone, String name) throws Exception {
            this.name = name;
            bob = new Bob(Peer.register(RuntimeEnvironment.getApplication(), phone));
            // The contact lets the app's selector list the member under its name.
            Device.addContact(name, "+1 " + phone);
            // Registers a push token for this member, so the app's call push can reach it.
            bob.connection.sendIqRequestAndWaitForResponse(PushTokenStanza.createToken(PushTokenStanza.NAMESPACE_APNS, "member-" + phone));
            bob.connection.registerIQRequestHandler(new AbstractIqRequestHandler(JingleIQ.ELEMENT_NAME, VideoRoomService.JINGLE_NAMESPACE, IQ.Type.set, IQRequestHandler.Mode.async) {
                @Override
                public IQ handleIQRequest(IQ iq) {
                    JingleIQ jingle = (JingleIQ) iq;
                    // While hosting, the app's ringing is answered with a session-initiate. This
                    // carries the details encrypted for the app's account and names both the
                    // member's own full JID and the ringing JID as participants.
                    if (hosting && jingle.getAction() == JingleAction.SESSION_INFO && jingle.getSessionInfo() != null
                            && jingle.getSessionInfo().getType() == SessionInfoType.ringing) { // the room's details for the one it rings
                        // Set first so that send() addresses the ringing device.
                        caller = jingle.getFrom().toString();
                        send(JingleAction.SESSION_INITIATE, initiate -> {
                            initiate.addExtension(new RawSessionDetailsExtension(bob.encryptFor(bob.aliceJid, JsonUtils.gson.toJson(details).getBytes()), null, RawSessionDetailsExtension.NAMESPACE_ENCRYPTED));
                            for (String jid : List.of(bob.connection.getUser().toString(), caller)) {
                                ParticipantExtension participant = new ParticipantExtension();
                                participant.setJid(jid);
                                initiate.addExtension(participant);
                            }
                        });
                    } else if (jingle.getAction() == JingleAction.SESSION_INITIATE) { // the room's details, encrypted to this member
                        RawSessionDetailsExtension raw = jingle.getExtension(RawSessionDetailsExtension.ELEMENT_NAME, RawSessionDetailsExtension.NAMESPACE_ENCRYPTED);
                        details = JsonUtils.gson.fromJson(new String(bob.decryptFrom(jingle.getFrom().toString(), raw.getSessionDetails())), VideoRoomSessionDetailsPayload.class);
                    }
                    // Every IQ is acknowledged, whichever branch ran.
                    return IQ.createResultIQ(iq);
                }
            });
        }

        /** Takes the call push and tells the caller it rings. */
        void ring() {
            // Throws if no push has arrived yet, which is why the tests wait for callPush() first.
            CallPushPayload payload = JsonUtils.gson.fromJson(new String(bob.decryptFrom(bob.aliceJid, bob.callPush().data.get("payload"))), CallPushPayload.class);
            // The push must announce a Janus group call.
            assertEquals(CallTypeEnum.JANUS_GROUP.getValue(), payload.type);
            sessionId = payload.sessionId;
            caller = payload.caller;
            send(JingleAction.SESSION_INFO, jingle -> jingle.setSessionInfo(new SessionInfoPacketExtension(SessionInfoType.ringing)));
        }

        /** Answers: joins the room on the gateway as a publisher, publishes its audio and tells the caller it is active. */
        void join() throws Exception {
            // The member joins and publishes on the gateway before the app hears it is active.
            publish();
            VegaSessionInfoPacketExtension active = new VegaSessionInfoPacketExtension(SessionInfoType.active);
            // The member reports audio on and video off.
            active.setSessionContentInfo("audio", SessionContentInfoType.ok);
            active.setSessionContentInfo("video", SessionContentInfoType.off);
            send(JingleAction.SESSION_INFO, jingle -> jingle.setVegaSessionInfo(active));
        }

        /** Calls the app's user as VideoRoomService does: creates a room with pin and secret, publishes in it and sends the call push. */
        void host(String to) throws Exception {
            // From here on, the room details and the call push are encrypted for the called
            // account.
            bob.aliceJid = to;
            // A fresh random session id for each hosted call.
            sessionId = java.util.UUID.randomUUID().toString();
            details = new VideoRoomSessionDetailsPayload();
            details.roomPin = "pin";
            details.roomAdminSecret = "secret";
            // Creates the room with a pin and an admin secret on the member's handle, and reads
            // the new room id from plugindata.data.room in the reply.
            details.roomId = janus(handle(), new JSONObject().put("janus", "message").put("body", new JSONObject().put("request", "create")
                    .put("pin", details.roomPin).put("secret", details.roomAdminSecret))).getJSONObject("plugindata").getJSONObject("data").getLong("room");
            publish();
            // Turned on only after the member is publishing, so the app's ringing gets its details
            // only once the room holds the member's feed.
            hosting = true;
            CallPushPayload payload = new CallPushPayload();
            payload.sessionId = sessionId;
            payload.caller = bob.connection.getUser().toString();
            payload.type = CallTypeEnum.JANUS_GROUP.getValue();
            // The call push goes on the secure namespace, with its payload encrypted for the
            // called account.
            VegaCallIq push = new VegaCallIq(VegaCallIq.SECURE_NAMESPACE);
            push.setJid(to);
            push.setTypeAttribute("SVEGACall");
            push.setPayload(bob.encryptFor(bob.aliceJid, JsonUtils.gson.toJson(payload).getBytes()));
            push.setType(IQ.Type.set);
            bob.connection.sendStanza(push);
        }

        /** Joins the room of the details on the gateway as a publisher and publishes its audio. */
        private void publish() throws Exception {
            // The member joins as a publisher, shown under its bare JID. This needs `details` to
            // be set, by the app's session-initiate or by host().
            janus(handle(), new JSONObject().put("janus", "message").put("body", new JSONObject().put("request", "join")
                    .put("room", details.roomId).put("pin", details.roomPin).put("ptype", "publisher").put("display", bob.peer.jid)));
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(RuntimeEnvironment.getApplication()).createInitializationOptions());
            // A new factory and connection on each call. Nothing is kept for later teardown.
            PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            PeerConnection connection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(CallServiceImpl.getIceServersConfig()), new MediaConstraints(),
                    new PeerObserver());
            MediaStream audio = factory.createLocalMediaStream("member_audio");
            audio.addTrack(factory.createAudioTrack("member_audio_track", factory.createAudioSource(new MediaConstraints())));
            connection.addStream(audio);
            // The offer is created and set locally. Only then is a "configure" request sent,
            // carrying the offer as its jsep with audio on.
            connection.createOffer(new Sdp(null) {
                @Override
                public void onCreateSuccess(SessionDescription offer) {
                    connection.setLocalDescription(new Sdp(() -> {
                        try {
                            // `handle` is read directly here, because handle() has already set it
                            // above.
                            janus(handle, new JSONObject().put("janus", "message").put("body", new JSONObject().put("request", "configure").put("audio", true))
                                    .put("jsep", new JSONObject().put("type", "offer").put("sdp", connection.getLocalDescription().description)));
                        } catch (Exception e) {
                            // A failure inside the WebRTC callback cannot throw a checked
                            // exception, so it is wrapped unchecked.
                            throw new IllegalStateException(e);
                        }
                    }), offer);
                }
            }, new MediaConstraints());
        }

        /** Its handle of the video room plugin on the gateway (a session and a handle on first use). */
        private String handle() throws Exception {
            // On first use the member creates a gateway session and attaches the video-room plugin
            // to it. If the session id is 7 and the attach id is 9, the handle becomes "/7/9".
            if (handle == null) {
                // An empty path posts to the gateway's root, where sessions are created.
                String session = "/" + janus("", new JSONObject().put("janus", "create")).getJSONObject("data").getLong("id");
                handle = session + "/" + janus(session, new JSONObject().put("janus", "attach").put("plugin", "janus.plugin.videoroom")).getJSONObject("data").getLong("id");
            }
            return handle;
        }

        /** Leaves (or declines) the call as VideoRoomService.leaveRoom does: content-remove, then leave on the gateway if joined. */
        void leave(Reason reason) throws Exception {
            // The reason separates a leave (CANCEL) from a decline (DECLINE). The participant is
            // the member's bare JID.
            send(JingleAction.CONTENT_REMOVE, jingle -> {
                jingle.setReason(new ReasonPacketExtension(reason, "", null));
                ParticipantExtension participant = new ParticipantExtension();
                participant.setJid(bob.peer.jid);
                jingle.addExtension(participant);
            });
            // A member that never joined or hosted has no handle, so nothing is sent to the
            // gateway.
            if (handle != null) {
                janus(handle, new JSONObject().put("janus", "message").put("body", new JSONObject().put("request", "leave").put("room", details.roomId)));
            }
        }

        /** A request to the gateway's REST interface at this path under it, and its reply. */
        static JSONObject janus(String path, JSONObject request) throws Exception {
            // The path is appended to the server URL of the factory checked in boot().
            HttpURLConnection http = (HttpURLConnection) new URL(BuildConfig.GROUP_CALLS_FACTORY.getServer() + path).openConnection();
            // Enabling output makes the request a POST.
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                // The same transaction value is added to every request, and put() changes the
                // caller's JSONObject.
                out.write(request.put("transaction", "member").toString().getBytes(StandardCharsets.UTF_8));
            }
            // An HTTP error status makes getInputStream throw, so a failing request ends the test.
            try (InputStream in = http.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                in.transferTo(reply);
                // The whole reply is read and parsed as one JSON object.
                return new JSONObject(reply.toString("UTF-8"));
            }
        }

        /** A Jingle IQ of the Janus group namespace in this session to the caller, as VideoRoomService makes it. */
        void send(JingleAction action, java.util.function.Consumer<JingleIQ> fill) {
            try {
                // Every IQ is a set on VideoRoomService's Jingle namespace in this member's
                // session.
                JingleIQ jingle = new JingleIQ(JingleIQ.ELEMENT_NAME, VideoRoomService.JINGLE_NAMESPACE);
                jingle.setType(IQ.Type.set);
                jingle.setAction(action);
                jingle.setSID(sessionId);
                // Addressed to `caller`. If it is still null, JidCreate throws and the call fails
                // with an IllegalStateException.
                jingle.setTo(JidCreate.from(caller));
                // The caller's consumer adds the action-specific payload before sending.
                fill.accept(jingle);
                bob.connection.sendStanza(jingle);
            } catch (Exception e) {
                // The checked exceptions of JID parsing and sending are wrapped, so lambdas can
                // call this method.
                throw new IllegalStateException(e);
            }
        }
    }
}
