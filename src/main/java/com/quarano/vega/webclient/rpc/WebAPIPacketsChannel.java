package com.quarano.vega.webclient.rpc;

import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.utils.network.BoundedThreadPoolExecutor;
import com.quarano.vega.webclient.rpc.threads.ExecutorThreadFactory;
import com.quarano.vega.webclient.rpc.threads.ListenerWrapper;
import com.quarano.vega.webclient.rpc.threads.PacketFilter;
import com.quarano.vega.webclient.rpc.threads.PacketListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.webrtc.DataChannel;

/**
 * Dispatches incoming web api packets to the registered listeners whose filters match them.
 */
public class WebAPIPacketsChannel {
    private static final String TAG = "WebAPIPacketsChannel";
    /**
     * Constructed with a single thread, so invokeCollectors runs for one packet at a time in
     * submission order.
     */
    private final BoundedThreadPoolExecutor executorService = new BoundedThreadPoolExecutor(1, 1, 0L,
            TimeUnit.SECONDS, 100, new ExecutorThreadFactory("Incoming Processor"));
    /**
     * Async listeners run here in parallel, one task per listener.
     */
    private final ExecutorService cachedExecutorService = Executors.newCachedThreadPool(new ExecutorThreadFactory("Cached Executor"));
    /**
     * Sync listeners run on this single thread, so they see packets in the order they were
     * dispatched.
     */
    private final ExecutorService singleThreadedExecutorService = Executors.newSingleThreadExecutor(new ExecutorThreadFactory("Single Threaded Executor"));

    public WebAPIPacketsChannel() {
    }

    public void init(DataChannel dataChannel) {}

    /**
     * The packet is only handed to the worker here. Filtering and listener calls happen on other
     * threads.
     */
    public void processIncomingPacket(final WebAPIPacket packet) throws InterruptedException {
        executorService.executeBlocking(new Runnable() {

            @Override
            public void run() {
                invokeCollectors(packet);
            }
        });
    }

    /**
     * Matching listeners are collected under the list lock, then called outside it. Listeners
     * added or removed meanwhile do not affect this packet.
     */
    private void invokeCollectors(final WebAPIPacket packet) {
        final Collection<PacketListener> listenersToNotify = new LinkedList<>();
        // Iterating a Collections.synchronizedList needs explicit synchronization on the list
        // itself.
        synchronized (asyncRecvListeners) {
            for (ListenerWrapper wrapper : asyncRecvListeners) {
                if (wrapper.filterMatches(packet)) {
                    listenersToNotify.add(wrapper.getConsumer());
                }
            }
        }
        for (final PacketListener listener : listenersToNotify) {
            asyncGo(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.consume(packet);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in async packet listener", e);
                    }
                }
            });
        }
        // Reusing the collection is possible because each async task captured its own listener,
        // not the collection. After being handed to the sync task below, it is not changed again.
        listenersToNotify.clear();

        synchronized (syncRecvListeners) {
            for (ListenerWrapper wrapper : syncRecvListeners) {
                if (wrapper.filterMatches(packet)) {
                    listenersToNotify.add(wrapper.getConsumer());
                }
            }
        }
        // All sync listeners for one packet run in one task in registration order. An exception in
        // one is logged and the rest still run.
        singleThreadedExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                for (PacketListener listener : listenersToNotify) {
                    try {
                        listener.consume(packet);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in packet listener", e);
                    }
                }
            }
        });
    }

    /**
     * Invokes the given Runnable asynchronously.
     * To be used for calling asynchronous packet listeners.

     * @param runnable an Runnable.
     */
    final protected void asyncGo(Runnable runnable) {
        cachedExecutorService.execute(runnable);
    }

    /**
     * Async listeners already running are allowed to finish through shutdown(). The other two
     * executors get shutdownNow().
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            executorService.shutdownNow();
            cachedExecutorService.shutdown();
            singleThreadedExecutorService.shutdownNow();
        } catch (Throwable t) {
            Log.w(TAG, "finalize() threw trhowable", t);
        }
        finally {
            super.finalize();
        }
    }


    /**
     * Registers a packet listener with this connection. A packet listener will be invoked only
     * when a packet passes the specified filter.
     * <p>
     * Unlike asynchronous listeners, these listeners are invoked sequentially instead of in parallel.
     * This is useful in cases when maintaining order of packets is important.
     *
     * @param packetListener the packet listener to notify of new received packets.
     * @param packetFilter   the packet filter to use.
     */
    public void addSyncPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
        if (packetListener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        ListenerWrapper wrapper = new ListenerWrapper(packetFilter,
                packetListener);
        syncRecvListeners.add(wrapper);
    }

    /**
     * Initialized before any constructor body runs, so it is ready despite being declared below
     * its first use.
     */
    private final List<ListenerWrapper> syncRecvListeners = Collections.synchronizedList(new ArrayList<ListenerWrapper>());


    public boolean removeSyncStanzaListener(PacketListener stanzaListener) {
        return removeListener(syncRecvListeners, stanzaListener);
    }


    /**
     * Registers a packet listener with this connection. A packet listener will be invoked every
     * time a packet is received that passes the specified filter.
     * <p>
     * Asynchronous listeners for packet received on executor pool are run in parallel. In rare cases
     * when order of packet handling is important, use synchronous packet listeners.
     *
     * @param packetListener the packet listener to notify of new received packets.
     * @param packetFilter   the packet filter to use.
     */
    public void addAsyncPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
        if (packetListener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        ListenerWrapper wrapper = new ListenerWrapper(packetFilter,
                packetListener);
        asyncRecvListeners.add(wrapper);
    }

    private final List<ListenerWrapper> asyncRecvListeners = Collections.synchronizedList(new ArrayList<ListenerWrapper>());

    public boolean removeAsyncPacketListener(PacketListener stanzaListener) {
        return removeListener(asyncRecvListeners, stanzaListener);
    }

    private static boolean removeListener(List<ListenerWrapper> listeners, PacketListener listener) {
        synchronized (listeners) {
            for (Iterator<ListenerWrapper> it = listeners.iterator(); it.hasNext();) {
                if (it.next().getConsumer() == listener) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }
}
