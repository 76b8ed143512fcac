package com.alvilia.imogen.coordinator;

import com.alvilia.collect.StringList;
import com.alvilia.imogen.builder.Action;
import com.alvilia.imogen.builder.TimeoutManager;
import com.alvilia.imogen.builder.net.ReplyMessage;
import com.alvilia.imogen.io.nexus.NioNexus;
import com.alvilia.imogen.channel.state.ReadingStringState;
import com.alvilia.imogen.utils.Settings;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Manages a connection to a client.
 */
public final class ClientConnection extends PeerConnection implements Action, Comparable {

    /** Information about the client */
    Settings info;

    /** Toolsets currently requested */
    private String toolsets;

    /** State to be entered when a request is received */
    ReadingStringState receiveState;

    /** The current client request, if any */
    private ReplyMessage request;

    /** The number of jobs done, or errors, for this client */
    private int jobCount;

    /** Slaves currently assigned to this client */
    private List /*SlaveConnection*/ slaves = new LinkedList();

    /** Table used to record slaves that should be ignored */
    private Map /*SlaveConnection, Long*/ assignTimes = new HashMap();

    /** Last time the client was seen */
    private long lastSeen = 0;

    /**
     * Construct a new ClientConnection from the supplied channel.
     * 
     * @param coordinator
     * @param channel
     */
    public ClientConnection(Coordinator coordinator, SocketChannel channel) {
        super(coordinator, channel, 256);

        // Create the states
        ReadClientInfoState infoState = new ReadClientInfoState(this);
        receiveState = new ReceiveRequestState(this);

        // Start the client off on the right foot
        start(infoState);

        // Start the timeout
        TimeoutManager.getInstance().schedule(this, 30 * 1000);
    }

    @Override
    public final void onError(IOException t) {
        // Log what happened
        if (t == null) {
            log("Forcibly closed");
        } else {
            if (t.getMessage() != null && t.getMessage().equals("Closed"))
                log("Closed");
            else
                log("Closed: " + t);
        }

        // Stop tracking this one
        coordinator.clients.remove(this);

        // Mark as finished
        TimeoutManager.getInstance().cancel(this);

        // Detach all its slaves.
        List clone = new ArrayList(slaves.size());
        clone.addAll(slaves);
        for (Iterator i = clone.iterator(); i.hasNext();) {
            SlaveConnection slave = (SlaveConnection) i.next();
            slave.setClient(null);
        }
    }

    /**
     * Handle a request from the client.
     * 
     * @param line
     * @return boolean
     */
    public synchronized final boolean handleRequest(final String line) {
        TimeoutManager.getInstance().cancel(this);

        // Receive the message as a string
        request = new ReplyMessage(getAddress(), line);

        // This sequence number ends the connection
        if (request.sequence == 0x51535803) {
            return false;
        }

        // Analyse the toolsets
        Settings embeddedSettings = Settings.parse(request.body);
        Settings toolsetTable = Settings.parse((String) embeddedSettings.get("toolsets"));
        StringList names = new StringList();
        for (int i = 0; toolsetTable.get("toolset." + i) != null; i++) {
            names.add((String) Settings.parse((String) toolsetTable.get("toolset." + i)).get("name"));
        }

        // See if toolsets required have altered since last time
        String newToolsets = names.join(", ");
        if (!newToolsets.equals(toolsets)) {
            toolsets = newToolsets;
            log("Request for " + toolsets);

            // Have any (or fewer) slaves do this
            coordinator.assignClients();
        }

        TimeoutManager.getInstance().schedule(this, 30 * 1000);

        return true;
    }

    /**
     * Record a job that has been done for the client.
     * 
     */
    public final void recordJob() {
        jobCount++;
    }

    /**
     * Return the number of jobs done for the client.
     * 
     */
    public final int getJobCount() {
        return jobCount;
    }

    /**
     * Add a slave that is now working for this client.
     * 
     * @param pSlave
     *            SlaveConnection
     */
    public final void addSlave(SlaveConnection pSlave) {
        slaves.add(pSlave);
    }

    /**
     * Return the number of slaves currently handling this client.
     * 
     * @return int
     */
    public final int getSlaveCount() {
        return slaves.size();
    }

    /**
     * Get the toolsets the client is requesting.
     * 
     */
    public final String getToolsets() {
        if (toolsets == null) {
            return "?";
        }
        return toolsets;
    }

    /**
     * Get the operating system the client is running.
     * 
     */
    public final String getOs() {
        if (info == null) {
            return "?";
        }
        return (String) info.get("os");
    }

    /**
     * Get the client's MAC address.
     * 
     */
    public final String getMac() {
        if (info == null) {
            return "?";
        }
        return (String) info.get("mac");
    }

    /**
     * Get the version of the client.
     * 
     */
    public final String getVersion() {
        if (info == null) {
            return "?";
        }
        return (String) info.get("version");
    }

    /**
     * Get this client's latest request
     * 
     */
    public final ReplyMessage getRequest() {
        return request;
    }

    /**
     * Remove a slave from this client's list of slaves.
     * 
     * @param pSlave
     */
    public final void removeSlave(SlaveConnection pSlave) {
        slaves.remove(pSlave);
    }

    /**
     * Returns a flag indicating if this client has a pending request.
     * 
     */
    public final boolean hasRequest() {
        return request != null && toolsets.length() > 0;
    }

    /**
     * Record a time that a slave was assigned to this client.
     * 
     */
    public final void recordAssignment(SlaveConnection slave) {
        assignTimes.put(slave, System.currentTimeMillis());
    }

    /**
     * Returns a flag indicating if a slave was recently assigned to this client
     * 
     */
    public final boolean recentlyAssigned(SlaveConnection slave) {
        Long time = (Long) assignTimes.get(slave);

        if (time != null && System.currentTimeMillis() - time.longValue() < 30 * 1000)
            return true;

        return false;
    }

    /**
     * Return a flag indicating if this client has expired; always
     * <code>false</code>.
     * 
     */
    public final boolean isExpired() {
        return false;
    }

    public final void onTimeout() {
        log("Timed out");
        NioNexus.getInstance().post(new DropClientTask(this));
    }

    public final int compareTo(Object other) {
        ClientConnection that = (ClientConnection) other;
        return (this.address.getHostAddress().compareTo(that.address.getHostAddress()));
    }

}
