/*
 * Accepts incoming slave connections on port 8111 of the local address through the NioNexus
 * acceptor. onAccept screens each connection against the address blacklist and the finder's
 * pending tool sets, then hands accepted channels to a ClientConnection. addSlave, given a channel
 * and its handshake settings, registers the host and adds a RemoteWorker for it to the finder's
 * pool. close saves the build cache, drops the selection key and closes the server socket.
 */
package com.alvilia.imogen.builder.slaves;

import com.alvilia.collect.AddressUtils;
import com.alvilia.collect.SortedArraySet;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.BuildCache;
import com.alvilia.imogen.builder.net.ChannelWriter;
import com.alvilia.imogen.builder.net.SocketFileReader;
import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.io.nexus.NioNexus;
import com.alvilia.imogen.io.nexus.SocketListener;
import com.alvilia.imogen.slave.AddressBlacklist;
import com.alvilia.imogen.system.NetworkUtils;
import com.alvilia.imogen.utils.Settings;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Set;

public final class SlaveListener implements SocketListener
{
    private final WorkerFinder finder;
    private final ServerSocketChannel serverChannel;
    private final BuildCache registry = new BuildCache();
    private final Set blacklisted = new HashSet();
    private SelectionKey selectionKey;
    /**
     * Versions listed here are refused by ReadingParamsState through isBadVersion.
     */
    private static final SortedArraySet versions = new SortedArraySet(String.class);
    
    static {
        versions.addIfAbsent("2.4.3");
        versions.addIfAbsent("2.4.3a");
    }

    /**
     * A BindException, such as when the port is taken, closes the opened channel and is rethrown
     * as an IOException with a readable message; other IOExceptions propagate unchanged. The
     * channel is registered with the nexus only after a successful bind.
     */
    SlaveListener(final WorkerFinder inFinder) throws IOException {
        finder = inFinder;
        ServerSocketChannel opened = null;
        try {
            log("Binding to " + NetworkUtils.getLocalAddress() + ":" + 8111);
            opened = ServerSocketChannel.open();
            serverChannel = opened;
            serverChannel.configureBlocking(false);
            serverChannel.socket().bind(new InetSocketAddress(NetworkUtils.getLocalAddress(), 8111));
            log("Socket bound");
        }
        catch (BindException ex) {
            StreamUtils.closeQuietly(opened);
            throw new IOException("Failed to bind socket for slaves (Imogen running already?)");
        }

        NioNexus.getInstance().registerAcceptor(serverChannel, this);
    }

    final void close() {
        if (registry != null) {
            registry.save();
        }
        // The key is set by onReady and cleared here, so a second close skips this step; awaitSync
        // runs before the server channel is closed.
        if (selectionKey != null) {
            NioNexus.closeKey(selectionKey);
            selectionKey = null;
            NioNexus.getInstance().awaitSync();
        }
        StreamUtils.closeQuietly(serverChannel);
    }

    /**
     * Each slave gets a 4096-byte direct read buffer and a writer on the same channel. A non-zero
     * job limit from the finder becomes the worker's timeout. The worker is passed to the pool
     * before its thread is started.
     */
    final void addSlave(final SocketChannel slave, final InetAddress address, final Settings settings, final Set group, final int mode) {
        final boolean dedicated = settings.getBoolean("dedicated", false);
        final String arch = (String)settings.get("os");
        final String version = (String)settings.get("version");
        final SocketFileReader reader = new SocketFileReader(slave, ByteBuffer.allocateDirect(4096));
        final ChannelWriter output = new ChannelWriter(slave);
        log("Found slave, " + AddressUtils.format(address) + " (" + AddressUtils.format(group) + ")");
        final Host id = HostRegistry.getInstance().register(address, arch, version, finder.getSettings().isLocalOnly(), dedicated);
        final WorkerPool pool = finder.getWorkerPool();
        final RemoteWorker worker = new RemoteWorker(pool, id, mode, dedicated, group, slave, reader, output);
        if (finder.getJobLimit() != 0L) {
            worker.setTimeout(finder.getJobLimit());
        }
        pool.addWorker(worker);
        worker.startThread();
    }

    @Override
    public final void onAccept(final SocketChannel channel) {
        final Socket socket = channel.socket();
        final InetAddress addr = socket.getInetAddress();
        final String host = addr.getHostAddress();
        log("Connect: " + host);
        // A blacklisted address is closed on every attempt, but the warning is logged only on its
        // first attempt, as tracked by the blacklisted set.
        if (AddressBlacklist.getInstance().containsAddress(host)) {
            if (!this.blacklisted.contains(host)) {
                this.blacklisted.add(host);
                final String log = "Ignoring " + AddressUtils.format(addr) + " (blacklisted)";
                Logger2.getInstance().warn(log);
                log(log);
            }
            StreamUtils.closeQuietly(channel);
            return;
        }
        // With no tool sets there is nothing to hand out, so the connection is closed before any
        // protocol runs.
        if (!finder.hasToolSets()) {
            log("Ignoring " + addr.getHostName() + " (no distributable jobs pending)");
            StreamUtils.closeQuietly(channel);
            return;
        }
        try {
            // Non-blocking mode is set before the ClientConnection is built; if either step
            // throws, the channel is closed.
            channel.configureBlocking(false);
            new ClientConnection(this, channel);
        }
        catch (IOException ex) {
            StreamUtils.closeQuietly(channel);
        }
    }

    final void log(final String msg) {
        finder.log(msg);
    }

    @Override
    public final void onReady(final SelectionKey key) {
        selectionKey = key;
    }

    static boolean isBadVersion(final String version) {
        return versions.containsElement(version);
    }

    final WorkerFinder getFinder() {
        return finder;
    }
}
