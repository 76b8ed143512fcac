package com.alvilia.imogen.coordinator;

import com.alvilia.collect.ObservableList2;
import com.alvilia.imogen.builder.Action;
import com.alvilia.imogen.builder.TimeoutManager;
import com.alvilia.imogen.io.nexus.NioNexus;
import com.alvilia.imogen.system.NetworkUtils;
import com.alvilia.imogen.utils.RecentEventList;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Builder coordinator.
 */
public final class Coordinator implements Action {

    /** Verbose log */
    private RecentEventList logger = new RecentEventList();

    ObservableList2 slaves = new ObservableList2(new ArrayList() /*SlaveConnection*/);
    ObservableList2 clients = new ObservableList2(new ArrayList() /*ClientConnection*/);

    /**
     * Constructor
     * 
     */
    public Coordinator() throws IOException {
        log("Coordinator", "Starting");

        ServerSocketChannel clientSocketChannel = null;
        ServerSocketChannel slaveSocketChannel = null;
        ServerSocketChannel statusSocketChannel = null;
        try {
        // Set up the socket to handle client connections
        InetSocketAddress clientAddress = new InetSocketAddress(NetworkUtils.getLocalAddress(), 8115);
        clientSocketChannel = ServerSocketChannel.open();
        clientSocketChannel.configureBlocking(false);
        clientSocketChannel.socket().bind(clientAddress);
        NioNexus.getInstance().registerAcceptor(clientSocketChannel, new AcceptClientsListener(this));
        log("Coordinator", "Waiting for clients on " + clientAddress);

        // Set up the socket to handle slave connections
        InetSocketAddress slaveAddress = new InetSocketAddress(NetworkUtils.getLocalAddress(), 8116);
        slaveSocketChannel = ServerSocketChannel.open();
        slaveSocketChannel.configureBlocking(false);
        slaveSocketChannel.socket().bind(slaveAddress);
        NioNexus.getInstance().registerAcceptor(slaveSocketChannel, new AcceptSlavesListener(this));
        log("Coordinator", "Waiting for slaves on " + slaveAddress);

        // Set up the socket to handle slave status updates
        InetSocketAddress statusAddress = new InetSocketAddress(NetworkUtils.getLocalAddress(), 8117);
        statusSocketChannel = ServerSocketChannel.open();
        statusSocketChannel.configureBlocking(false);
        statusSocketChannel.socket().bind(statusAddress);
        NioNexus.getInstance().registerAcceptor(statusSocketChannel, new AcceptSlaveStatusListener(this));
        log("Coordinator", "Waiting for slaves status reports on " + statusAddress);
        } catch (IOException e) {
            closeQuietly(clientSocketChannel);
            closeQuietly(slaveSocketChannel);
            closeQuietly(statusSocketChannel);
            throw e;
        }

        // Schedule the task that periodically assigns clients to slaves
        TimeoutManager.getInstance().schedule(this, 20 * 1000);
    }

    /**
     * Write a message to the coordinator log.
     * 
     * @param context
     * @param message
     */
    final void log(String context, String message) {
        logger.add(context, message);
        System.out.println("[" + context + "] " + message);
    }

    /**
     * Finds the slave with the specified address.
     * 
     * @param address
     * @return SlaveConnection or <code>null</code> if not found
     */
    SlaveConnection findSlave(InetAddress address) {
        for (Iterator i = slaves.iterator(); i.hasNext();) {
            SlaveConnection s = (SlaveConnection) i.next();
            if (s.getAddress().equals(address))
                return s;
        }

        return null;
    }

    /**
     * Return the number of busy slaves.
     * 
     */
    public final int countBusySlaves() {
        int count = 0;

        for (Iterator i = slaves.iterator(); i.hasNext();) {
            SlaveConnection s = (SlaveConnection) i.next();
            if (s.hasClient())
                count++;
        }

        return count;
    }

    /**
     * Return the total number of slaves.
     * 
     */
    public final int countAllSlaves() {
        return slaves.size();
    }

    /**
     * Returns the number of connected slaves, both busy and idle.
     * 
     * @return int
     */
    public final int getSlaveCount() {
        return slaves.size();
    }

    /**
     * Returns the number of clients waiting for builds.
     * 
     * @return int
     */
    public final int getClientCount() {
        return clients.size();
    }

    /**
     * Returns a list of the current clients.
     * 
     * @return List
     */
    public final ObservableList2 getClients() {
        return clients;
    }

    /**
     * Returns the coordinator's verbose logger.
     * 
     * @return RecentEventList
     */
    public final RecentEventList getLogger() {
        return logger;
    }

    /**
     * Returns a list of the current slaves.
     * 
     * @return List
     */
    public final ObservableList2 getSlaves() {
        return slaves;
    }

    /**
     * Attempt to assign all idle clients to any idle slaves.
     * 
     */
    public final void assignClients() {
    	for (int free = countAllSlaves() - countBusySlaves(); free-- > 0;) {
    		ClientConnection client = pickClient();
    		if (client != null) {
    			SlaveConnection slave = null;
    			for (Iterator i = slaves.iterator(); i.hasNext();) {
    				SlaveConnection s;
    				if (!(s = (SlaveConnection) i.next()).hasClient() && s.isReady()) {
    					if (!client.recentlyAssigned(s)) {
    						slave = s;
    						break;
    					}
    				}
    			}
    
    			if (slave != null) {
    				slave.setClient(client);
    			} else {
    				break;
    			}
    		} else {
    			break;
    		}
    	}
    }

    /**
     * Find the client with the fewest slaves currently assigned to it.
     */
    private ClientConnection pickClient() {
        ClientConnection found = null;

        for (Iterator i = clients.iterator(); i.hasNext();) {
            ClientConnection client = (ClientConnection) i.next();
            if (client.hasRequest()) {
                if (found == null || client.getSlaveCount() < found.getSlaveCount())
                    found = client;
            }
        }

        return found;
    }

    /**
     * Check if the specified slave should be removed from its client and
     * assigned to another.
     * 
     */
    public final void balanceSlave(SlaveConnection slave) {
        ClientConnection currentClient = slave.getClient();

        ClientConnection requiredClient = pickClient();
        if (requiredClient != null && requiredClient != currentClient) {
            if (currentClient == null || (requiredClient.getSlaveCount() + 1 < currentClient.getSlaveCount()))
                slave.setClient(requiredClient);
        }
    }

    public final void onTimeout() {
        NioNexus.getInstance().post(new RefreshTask(this));
    }

    private static void closeQuietly(ServerSocketChannel channel) {
        if (channel == null)
            return;
        try {
            channel.close();
        } catch (IOException e) {
            // ignore
        }
    }

}
