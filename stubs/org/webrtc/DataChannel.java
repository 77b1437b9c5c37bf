// Stand-in for Google WebRTC's org.webrtc.DataChannel (the native library cannot load on a JVM): a channel opens
// when its peer connection connects to the peer connection of this process that holds the other end, and
// carries each message to that end's observer.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {

    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        /** false for a UTF-8 text message. */
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    // All fields are guarded by PeerConnection.LOCK.
    final PeerConnection owner;
    private final String label;
    DataChannel peer;
    private State state = State.CONNECTING;
    private Observer observer;
    /** Messages that arrived before an observer was registered, delivered to it in order. */
    private final List<Buffer> pending = new ArrayList<>();

    DataChannel(PeerConnection owner, String label) {
        this.owner = owner;
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        synchronized (PeerConnection.LOCK) {
            return state;
        }
    }

    public void registerObserver(Observer observer) {
        synchronized (PeerConnection.LOCK) {
            this.observer = observer;
            if (!pending.isEmpty()) {
                PeerConnection.post(this::deliverPending);
            }
        }
    }

    /**
     * Queues a copy of the buffer's remaining bytes for the other end. Returns false when the
     * channel is not open.
     */
    public boolean send(Buffer buffer) {
        final DataChannel target;
        final Buffer copy;
        synchronized (PeerConnection.LOCK) {
            if (state != State.OPEN || peer == null) {
                return false;
            }
            ByteBuffer data = buffer.data.duplicate();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            copy = new Buffer(ByteBuffer.wrap(bytes), buffer.binary);
            target = peer;
            owner.bytesSent += bytes.length;
            target.owner.bytesReceived += bytes.length;
        }
        PeerConnection.post(() -> target.receive(copy));
        return true;
    }

    public void close() {
        synchronized (PeerConnection.LOCK) {
            closeLocked();
        }
    }

    void closeLocked() {
        if (state == State.CLOSED) {
            return;
        }
        setStateLocked(State.CLOSED);
        if (peer != null) {
            peer.setStateLocked(State.CLOSED);
        }
    }

    void setStateLocked(State newState) {
        state = newState;
        PeerConnection.post(() -> {
            Observer current;
            synchronized (PeerConnection.LOCK) {
                current = observer;
            }
            if (current != null) {
                current.onStateChange();
            }
        });
    }

    /** Runs on the signaling thread. */
    private void receive(Buffer buffer) {
        synchronized (PeerConnection.LOCK) {
            pending.add(buffer);
            if (observer == null) {
                return;
            }
        }
        deliverPending();
    }

    private void deliverPending() {
        List<Buffer> buffers;
        Observer current;
        synchronized (PeerConnection.LOCK) {
            buffers = new ArrayList<>(pending);
            pending.clear();
            current = observer;
        }
        for (Buffer buffer : buffers) {
            current.onMessage(buffer);
        }
    }

    @Override
    public String toString() {
        return "DataChannel[" + label + "]";
    }
}
