// Stand-in for Google WebRTC's org.webrtc.PeerConnection (the native media engine cannot load on a JVM).
// No media flows: offers and answers are plain SDP texts, candidates are gathered from the loopback
// address and the configured TURN servers, and the connection becomes CONNECTED once both
// descriptions are set and candidates have been exchanged. Two peer connections of this process find
// each other through the session id of the descriptions they exchanged (the o= line); their data
// channels then carry bytes to each other. Observers are called on one signaling thread.
package org.webrtc;

import android.util.Log;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum KeyType { RSA, ECDSA }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    /** RELAY gathers only candidates of the configured TURN servers. */
    public enum IceTransportsType { RELAY, ALL }

    public enum TlsCertPolicy { TLS_CERT_POLICY_SECURE, TLS_CERT_POLICY_INSECURE_NO_CHECK }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;
        public final TlsCertPolicy tlsCertPolicy;

        private IceServer(List<String> urls, String username, String password, TlsCertPolicy tlsCertPolicy) {
            this.urls = urls;
            this.username = username;
            this.password = password;
            this.tlsCertPolicy = tlsCertPolicy;
        }

        public static Builder builder(String uri) {
            return new Builder(uri);
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";
            private TlsCertPolicy tlsCertPolicy = TlsCertPolicy.TLS_CERT_POLICY_SECURE;

            private Builder(String uri) {
                this.uri = uri;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public Builder setTlsCertPolicy(TlsCertPolicy tlsCertPolicy) {
                this.tlsCertPolicy = tlsCertPolicy;
                return this;
            }

            public IceServer createIceServer() {
                List<String> urls = new ArrayList<>();
                urls.add(uri);
                return new IceServer(urls, username, password, tlsCertPolicy);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public boolean enableDtlsSrtp = true;
        public boolean enableDscp;
        public boolean presumeWritableWhenFullyRelayed;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final String TAG = "PeerConnection";
    private static final Pattern SESSION_ID = Pattern.compile("(?m)^o=\\S+ (\\S+) ");
    private static final Pattern MSID = Pattern.compile("^a=(?:ssrc:\\d+ )?msid:(\\S+) (\\S+)");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ExecutorService SIGNALING_THREAD = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    /** Guards the state of every peer connection and data channel. */
    static final Object LOCK = new Object();
    /** Peer connections by the session id of their local description. */
    private static final Map<String, PeerConnection> SESSIONS = new HashMap<>();

    private final RTCConfiguration config;
    private final Observer observer;
    private final String sessionId = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE);
    private final String host = InetAddress.getLoopbackAddress().getHostAddress();
    private final int port = 49152 + RANDOM.nextInt(16383);
    private final String ufrag = randomText(4);
    private final String icePwd = randomText(24);
    private final String cname = randomText(16);
    private final String fingerprint;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    private final List<String> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    /** The peer connection of this process that holds the other end, if any. */
    private PeerConnection remote;
    long bytesSent;
    long bytesReceived;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
        byte[] certificateHash = new byte[32];
        // The fingerprint is of random bytes and no DTLS certificate is made, unlike WebRTC, which
        // generates a certificate of the configured key type.
        RANDOM.nextBytes(certificateHash);
        StringBuilder hex = new StringBuilder();
        for (byte b : certificateHash) {
            hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        fingerprint = hex.toString();
    }

    /** Runs an observer call on the signaling thread, in the order posted. */
    static void post(Runnable call) {
        SIGNALING_THREAD.execute(() -> {
            try {
                call.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "Observer failed", e);
            }
        });
    }

    private static String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return text.toString();
    }

    public boolean addStream(MediaStream stream) {
        synchronized (LOCK) {
            return !localStreams.contains(stream) && localStreams.add(stream);
        }
    }

    public void removeStream(MediaStream stream) {
        synchronized (LOCK) {
            localStreams.remove(stream);
        }
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        synchronized (LOCK) {
            // The init is ignored, and the channel opens only when linked to a peer connection of
            // this process, unlike WebRTC, which applies the init and opens channels over SCTP to
            // any remote peer.
            DataChannel channel = new DataChannel(this, label);
            dataChannels.add(channel);
            openDataChannels();
            return channel;
        }
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        synchronized (LOCK) {
            if (signalingState == SignalingState.CLOSED) {
                post(() -> sdpObserver.onCreateFailure("The peer connection is closed."));
                return;
            }
            // The constraints are ignored: the offer holds one section per kind of local track and
            // one for data channels, unlike WebRTC, which also honours constraints such as
            // OfferToReceiveAudio.
            SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, describe(null));
            post(() -> sdpObserver.onCreateSuccess(offer));
        }
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        synchronized (LOCK) {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                post(() -> sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription."));
                return;
            }
            SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER,
                    describe(remoteDescription.description));
            post(() -> sdpObserver.onCreateSuccess(answer));
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (LOCK) {
            String error = checkDescription(sdp, signalingState == SignalingState.HAVE_REMOTE_OFFER);
            if (error != null) {
                post(() -> sdpObserver.onSetFailure(error));
                return;
            }
            SESSIONS.put(sessionIdOf(sdp.description), this);
            setSignalingState(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            boolean gather = localCandidates.isEmpty() && sdp.description.contains("\nm=");
            if (gather) {
                gatherCandidates(sdp.description);
            }
            localDescription = new SessionDescription(sdp.type, withCandidates(sdp.description));
            post(sdpObserver::onSetSuccess);
            if (gather) {
                post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
                for (IceCandidate candidate : localCandidates) {
                    post(() -> observer.onIceCandidate(candidate));
                }
                post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
            }
            checkConnected();
        }
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        synchronized (LOCK) {
            String error = checkDescription(sdp, signalingState == SignalingState.HAVE_LOCAL_OFFER);
            if (error != null) {
                post(() -> sdpObserver.onSetFailure(error));
                return;
            }
            remoteDescription = sdp;
            PeerConnection other = SESSIONS.get(sessionIdOf(sdp.description));
            if (other != null && other != this) {
                remote = other;
            }
            setSignalingState(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            for (String line : sdp.description.split("\r?\n")) {
                if (line.startsWith("a=candidate:") && !remoteCandidates.contains(line.substring(2))) {
                    remoteCandidates.add(line.substring(2));
                }
            }
            updateRemoteStreams(sdp.description);
            post(sdpObserver::onSetSuccess);
            checkConnected();
        }
    }

    public SessionDescription getLocalDescription() {
        synchronized (LOCK) {
            return localDescription;
        }
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (LOCK) {
            if (signalingState == SignalingState.CLOSED) {
                return false;
            }
            // Candidates are accepted before any remote description is set, unlike WebRTC, which
            // refuses them then and returns false.
            if (!remoteCandidates.contains(candidate.sdp)) {
                remoteCandidates.add(candidate.sdp);
            }
            checkConnected();
            return true;
        }
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        synchronized (LOCK) {
            for (IceCandidate candidate : candidates) {
                remoteCandidates.remove(candidate.sdp);
            }
            return true;
        }
    }

    public SignalingState signalingState() {
        synchronized (LOCK) {
            return signalingState;
        }
    }

    /** Reports the bytes the data channels carried while connected. */
    public void getStats(RTCStatsCollectorCallback callback) {
        // Only one entry, with the data channels' byte counts, and only while CONNECTED, unlike
        // WebRTC's report of many stats objects such as codecs, candidates and transports.
        synchronized (LOCK) {
            Map<String, RTCStats> stats = new HashMap<>();
            if (iceConnectionState == IceConnectionState.CONNECTED) {
                Map<String, Object> members = new HashMap<>();
                members.put("bytesSent", bytesSent);
                members.put("bytesReceived", bytesReceived);
                stats.put("T01", new RTCStats("T01", members));
            }
            RTCStatsReport report = new RTCStatsReport(stats);
            post(() -> callback.onStatsDelivered(report));
        }
    }

    /**
     * Closes the data channels and leaves the other end of this process disconnected. The own
     * observer is not called any more.
     */
    public void close() {
        synchronized (LOCK) {
            if (signalingState == SignalingState.CLOSED) {
                return;
            }
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            for (DataChannel channel : dataChannels) {
                channel.closeLocked();
            }
            SESSIONS.values().removeIf(connection -> connection == this);
            if (remote != null && remote.remote == this && remote.iceConnectionState == IceConnectionState.CONNECTED) {
                remote.setIceConnectionState(IceConnectionState.DISCONNECTED);
            }
            remote = null;
        }
    }

    public void dispose() {
        close();
        synchronized (LOCK) {
            // The local streams are only dropped from the list, not disposed, unlike WebRTC's
            // dispose, which disposes each one.
            localStreams.clear();
        }
    }

    /** Returns why the description can't be applied now, or null. */
    private String checkDescription(SessionDescription sdp, boolean answerExpected) {
        if (signalingState == SignalingState.CLOSED) {
            return "The peer connection is closed.";
        }
        if (sdp == null || sdp.description == null || sessionIdOf(sdp.description) == null) {
            return "Failed to parse SessionDescription.";
        }
        if ((sdp.type == SessionDescription.Type.ANSWER) != answerExpected) {
            return "Called in wrong state: " + signalingState;
        }
        return null;
    }

    private static String sessionIdOf(String description) {
        Matcher matcher = SESSION_ID.matcher(description);
        return matcher.find() ? matcher.group(1) : null;
    }

    private void setSignalingState(SignalingState newState) {
        signalingState = newState;
        post(() -> observer.onSignalingChange(newState));
    }

    private void setIceConnectionState(IceConnectionState newState) {
        iceConnectionState = newState;
        post(() -> observer.onIceConnectionChange(newState));
    }

    /**
     * A host candidate on the loopback address (unless only relays are allowed) and one relay
     * candidate per TURN server, all for the first (bundled) media section.
     */
    private void gatherCandidates(String description) {
        Matcher mid = Pattern.compile("(?m)^a=mid:(\\S+)").matcher(description);
        String sdpMid = mid.find() ? mid.group(1) : "0";
        // The only host candidate is the loopback address on a random port, unlike WebRTC, which
        // gathers candidates on each network interface.
        if (config.iceTransportsType == IceTransportsType.ALL) {
            localCandidates.add(new IceCandidate(sdpMid, 0, "candidate:1 1 udp 2122260223 " + host + " " + port
                    + " typ host generation 0 ufrag " + ufrag + " network-id 1"));
        }
        for (IceServer server : config.iceServers) {
            for (String url : server.urls) {
                // Only TURN URLs give candidates and no server is contacted: STUN servers are
                // skipped, so there are no server-reflexive candidates, unlike WebRTC, which
                // queries STUN servers and allocates relays on TURN servers.
                if (!url.startsWith("turn:") && !url.startsWith("turns:")) {
                    continue;
                }
                String address = url.substring(url.indexOf(':') + 1).split("\\?")[0];
                int colon = address.lastIndexOf(':');
                String relayHost = colon < 0 ? address : address.substring(0, colon);
                String relayPort = colon < 0 ? (url.startsWith("turns:") ? "5349" : "3478") : address.substring(colon + 1);
                localCandidates.add(new IceCandidate(sdpMid, 0, "candidate:" + (2 + localCandidates.size())
                        + " 1 udp 41885439 " + relayHost + " " + relayPort + " typ relay raddr " + host + " rport "
                        + port + " generation 0 ufrag " + ufrag + " network-id 1", url));
            }
        }
    }

    /** Adds the gathered candidates the description lacks to its first media section. */
    private String withCandidates(String description) {
        StringBuilder lines = new StringBuilder();
        for (IceCandidate candidate : localCandidates) {
            if (!description.contains(candidate.sdp)) {
                lines.append("a=").append(candidate.sdp).append("\r\n");
            }
        }
        int firstSection = description.indexOf("\nm=");
        if (lines.length() == 0 || firstSection < 0) {
            return description;
        }
        int nextSection = description.indexOf("\nm=", firstSection + 1);
        int at = nextSection < 0 ? description.length() : nextSection + 1;
        return description.substring(0, at) + lines + description.substring(at);
    }

    /**
     * Connects once both descriptions are set and there are local and remote candidates, then
     * opens the data channels shared with the other end of this process.
     */
    private void checkConnected() {
        // CONNECTED is reached without any connectivity check, since no candidate is ever
        // contacted, unlike WebRTC, which needs a working candidate pair.
        if ((iceConnectionState == IceConnectionState.NEW || iceConnectionState == IceConnectionState.DISCONNECTED)
                && localDescription != null && remoteDescription != null
                && !localCandidates.isEmpty() && !remoteCandidates.isEmpty()) {
            setIceConnectionState(IceConnectionState.CHECKING);
            setIceConnectionState(IceConnectionState.CONNECTED);
            post(() -> observer.onIceConnectionReceivingChange(true));
            openDataChannels();
        }
    }

    private void openDataChannels() {
        if (remote == null || remote.remote != this || iceConnectionState != IceConnectionState.CONNECTED
                || remote.iceConnectionState != IceConnectionState.CONNECTED) {
            return;
        }
        remote.linkDataChannels(this);
        linkDataChannels(remote);
    }

    /** Gives each channel of this connection its other end at the given connection. */
    private void linkDataChannels(PeerConnection other) {
        for (DataChannel channel : dataChannels) {
            if (channel.peer == null && channel.state() == DataChannel.State.CONNECTING) {
                DataChannel end = new DataChannel(other, channel.label());
                end.peer = channel;
                channel.peer = end;
                other.dataChannels.add(end);
                end.setStateLocked(DataChannel.State.OPEN);
                post(() -> other.observer.onDataChannel(end));
                channel.setStateLocked(DataChannel.State.OPEN);
            }
        }
    }

    /** Reports the streams of the remote description's msid lines that are new or gone. */
    private void updateRemoteStreams(String description) {
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        String kind = "";
        for (String line : description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2).split(" ")[0];
            }
            Matcher msid = MSID.matcher(line);
            if (!msid.find() || !(kind.equals("audio") || kind.equals("video"))) {
                continue;
            }
            MediaStream stream = remoteStreams.get(msid.group(1));
            if (stream == null) {
                stream = streams.get(msid.group(1));
            }
            if (stream == null) {
                stream = new MediaStream(msid.group(1));
            }
            streams.put(stream.getId(), stream);
            if (remoteStreams.containsKey(stream.getId()) || hasTrack(stream, msid.group(2))) {
                continue;
            }
            MediaStreamTrack track;
            if (kind.equals("audio")) {
                track = new AudioTrack(msid.group(2));
                stream.addTrack((AudioTrack) track);
            } else {
                track = new VideoTrack(msid.group(2));
                stream.addTrack((VideoTrack) track);
            }
            MediaStream[] trackStreams = {stream};
            post(() -> observer.onAddTrack(new RtpReceiver(track), trackStreams));
        }
        for (Iterator<MediaStream> known = remoteStreams.values().iterator(); known.hasNext(); ) {
            MediaStream stream = known.next();
            if (!streams.containsKey(stream.getId())) {
                known.remove();
                post(() -> observer.onRemoveStream(stream));
            }
        }
        for (MediaStream stream : streams.values()) {
            if (remoteStreams.put(stream.getId(), stream) == null) {
                post(() -> observer.onAddStream(stream));
            }
        }
    }

    /** "streamId trackId" of each local track of the kind ("audio" or "video"). */
    private List<String> localTracks(String kind) {
        List<String> msids = new ArrayList<>();
        for (MediaStream stream : localStreams) {
            List<? extends MediaStreamTrack> tracks = kind.equals("audio") ? stream.audioTracks : stream.videoTracks;
            for (MediaStreamTrack track : tracks) {
                msids.add(stream.getId() + " " + track.id());
            }
        }
        return msids;
    }

    private static boolean hasTrack(MediaStream stream, String trackId) {
        for (MediaStreamTrack track : stream.audioTracks) {
            if (track.id().equals(trackId)) {
                return true;
            }
        }
        for (MediaStreamTrack track : stream.videoTracks) {
            if (track.id().equals(trackId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The SDP of an offer (offer == null: a section per kind of local track, and one for data
     * channels) or of the answer to the given offer (its sections, in its order).
     */
    private String describe(String offer) {
        List<String> kinds = new ArrayList<>();
        if (offer == null) {
            if (!localTracks("audio").isEmpty()) {
                kinds.add("audio");
            }
            if (!localTracks("video").isEmpty()) {
                kinds.add("video");
            }
            if (!dataChannels.isEmpty()) {
                kinds.add("application");
            }
        } else {
            for (String line : offer.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    kinds.add(line.substring(2).split(" ")[0]);
                }
            }
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 " + host + "\r\ns=-\r\nt=0 0\r\n");
        if (!kinds.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (String kind : kinds) {
                sdp.append(' ').append(kind.equals("application") ? "data" : kind);
            }
            sdp.append("\r\n");
        }
        sdp.append("a=msid-semantic: WMS");
        for (MediaStream stream : localStreams) {
            sdp.append(' ').append(stream.getId());
        }
        sdp.append("\r\n");
        // The codecs and payload types are fixed, not negotiated from the offer, unlike WebRTC,
        // which answers with the codecs both sides support.
        for (String kind : kinds) {
            if (kind.equals("audio")) {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111 103 0\r\n");
            } else if (kind.equals("video")) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96 97\r\n");
            } else {
                sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
            }
            sdp.append("c=IN IP4 ").append(host).append("\r\n")
                    .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                    .append("a=ice-pwd:").append(icePwd).append("\r\n")
                    .append("a=ice-options:trickle\r\n")
                    .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                    .append("a=setup:").append(offer == null ? "actpass" : "active").append("\r\n")
                    .append("a=mid:").append(kind.equals("application") ? "data" : kind).append("\r\n");
            if (kind.equals("application")) {
                sdp.append("a=sctp-port:5000\r\na=max-message-size:262144\r\n");
                continue;
            }
            List<String> msids = localTracks(kind);
            sdp.append(msids.isEmpty() ? "a=recvonly\r\n" : "a=sendrecv\r\n").append("a=rtcp-mux\r\n");
            if (kind.equals("audio")) {
                sdp.append("a=rtpmap:111 opus/48000/2\r\na=rtcp-fb:111 transport-cc\r\n")
                        .append("a=fmtp:111 minptime=10;useinbandfec=1\r\n")
                        .append("a=rtpmap:103 ISAC/16000\r\na=rtpmap:0 PCMU/8000\r\n");
            } else {
                sdp.append("a=rtpmap:96 VP8/90000\r\na=rtcp-fb:96 nack\r\na=rtcp-fb:96 nack pli\r\n")
                        .append("a=rtpmap:97 rtx/90000\r\na=fmtp:97 apt=96\r\n");
            }
            for (String msid : msids) {
                int ssrc = (cname + msid).hashCode() & Integer.MAX_VALUE;
                sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(cname).append("\r\n")
                        .append("a=ssrc:").append(ssrc).append(" msid:").append(msid).append("\r\n");
            }
        }
        return withCandidates(sdp.toString());
    }
}
