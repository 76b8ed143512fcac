/*
 * Accepts build slaves on a server socket and turns each completed handshake into a RemoteWorker.
 * The constructor binds to the local address, starting at port 8111. acceptConnection closes
 * connections from addresses ConnectionRegistry already knows, switches the rest to non-blocking
 * and hands them to SlaveConnection. Given a slave's socket, settings and tags, handleSlave
 * registers the host in HostRegistry, creates the worker, adds it to the pool and starts its
 * thread. Status lines reach the Recruiter through log.
 */
package com.alvilia.imogen.builder.remote;

import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.builder.BuildHistoryCache;
import com.alvilia.imogen.builder.socket.InputSocket;
import com.alvilia.imogen.builder.socket.SocketFileWriter;
import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.HostNameResolver;
import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.io.IoUtils;
import com.alvilia.imogen.slave.ConnectionRegistry;
import com.alvilia.imogen.utils.StringMap;
import com.alvilia.util.BuildFileSet;
import com.alvilia.util.Formats;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashSet;
import java.util.Set;

public abstract class SlaveListener
{
    private final Recruiter parent;
    protected final ServerSocketChannel serverChannel;
    private final BuildHistoryCache historyCache = new BuildHistoryCache();
    /**
     * Hosts already reported as blacklisted, so the warning is logged once per host.
     */
    private final Set ignoredHosts = new HashSet();

    /**
     * The port actually bound, which may be above 8111 after retries.
     */
    private int port;
    private static final BuildFileSet SUPPORTED_VERSIONS;

    /**
     * The registry is the pool's factory; handleSlave records each slave's host there.
     */
    public HostRegistry getHostRegistry()
    {
        return parent.getWorkerPool().getFactory();
    }

    /**
     * Tries up to ten ports, 8111, 8121 and so on up to 8201, stepping by 10 on each
     * BindException. After the tenth failure the channel is closed and an IOException is thrown.
     */
    SlaveListener(Recruiter parent)
        throws IOException
    {
        this.parent = parent;
        port= 8111;
        int count= 10;
        try
        {
            log("Binding to " + Network.getLocalAddress() + ":" + port);
            serverChannel = ServerSocketChannel.open();
            // The listening channel blocks, while accepted channels are switched to non-blocking
            // in acceptConnection.
            serverChannel.configureBlocking(true);
            do
            {
                try
                {
                    serverChannel.socket().bind(new InetSocketAddress(Network.getLocalAddress(), port));
                } catch (BindException be)
                {
                    if(--count == 0)
                    {
                        IoUtils.closeQuietly(serverChannel);
                        throw be;
                    }
                    port+=10;
                }
            } while (!serverChannel.socket().isBound());

            log("Socket bound");
        } catch(BindException e)
        {
            throw new IOException("Failed to bind socket for slaves (Imogen running over 10 times already?)");
        }
    }

    /**
     * Flushes the build history cache before closing the listening channel.
     */
    void closeServer()
    {
        if(historyCache != null)
            historyCache.flush();

        IoUtils.closeQuietly(serverChannel);
    }

    protected final void acceptConnection(SocketChannel connection)
    {
        InetAddress address= connection.socket().getInetAddress();
        HostName host= HostNameResolver.getInstance().resolve(address);

        log("Connect: " + host);

        // Addresses the registry already holds count as local and are refused.
        boolean local= ConnectionRegistry.getInstance().hasAddress(address);

        if(local)
        {
            IoUtils.closeQuietly(connection);
            if(!ignoredHosts.contains((host)))
            {
                ignoredHosts.add(host);
                String message= "Ignoring " + host + " (blacklisted)";
                Logger2.getInstance().warn(message);
                log(message);
            }
            return;
        }

        try
        {
            connection.configureBlocking(false);
            new SlaveConnection(this,connection);
        }
        catch (IOException e)
        {
            // If configuring or wrapping the channel fails, the connection is simply closed.
            IoUtils.closeQuietly(connection);
        }
    }

    /**
     * A missing "dedicated" setting defaults to false. getOrCreateHost may throw when this slave
     * disagrees with earlier ones on the same host, before any worker is made. A nonzero worker
     * limit from the Recruiter replaces the worker's default timeout. The worker is added to the
     * pool before its thread starts.
     */
    final void handleSlave(SocketChannel socket, HostName host, StringMap settings, Set tags, int slaveId)
    {
        boolean dedicated = settings.getBoolean("dedicated", false);
        String os = (String)settings.get("os");
        String version = (String)settings.get("version");

        InputSocket receiver = new InputSocket(socket, 30000L, IoUtils.allocateBuffer(4096, true));
        SocketFileWriter sender = new SocketFileWriter(socket);
        log("Found slave, " + host.getShortName() + " (" + Formats.collectionToString(tags) + ")");

        WorkerInfo info = getHostRegistry().getOrCreateHost(host, os, version, parent.getSettings().isAllowed(), dedicated);
        WorkerPool pool= parent.getWorkerPool();
        RemoteWorker worker = new RemoteWorker(pool, info, slaveId, dedicated, tags, socket, receiver, sender);
        if(parent.getWorkerLimit() != 0L)
            worker.setTimeout(parent.getWorkerLimit());
        pool.addWorker(worker);
        worker.startThread();
    }


    final void log(String message)
    {
        parent.addMessage(message);
    }

    /**
     * Exact string match against the versions listed in the static block.
     */
    static boolean isVersionSupported(String version)
    {
        return SUPPORTED_VERSIONS.contains(version);
    }

    final Recruiter getParent()
    {
        return parent;
    }

    public final int getPort()
    {
        return port;
    }

    @Override
    public String toString()
    {
        return "WorkerReceiver";
    }

    static
    {
        SUPPORTED_VERSIONS = new BuildFileSet(String.class);
        SUPPORTED_VERSIONS.add("2.4.3");
        SUPPORTED_VERSIONS.add("2.4.3a");
    }
}
