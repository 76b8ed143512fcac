/*
 * Recruits build slaves for a WorkerPool. At construction it checks the local slave's status and
 * settles the team and the coordinator list. setToolSets indexes tool sets by lower-case name and
 * by team. pingCoordinators, throttled to one run per 5 seconds, opens missing coordinator
 * connections and sends each team's tool sets to the coordinators, and also by multicast when
 * peer-to-peer is on. SlaveListener and the handshake states read the config, teams and pool from
 * here, and log feeds messages to observers.
 */
package com.alvilia.imogen.builder.slaves;

import com.alvilia.collect.DefaultObservableList;
import com.alvilia.collect.ObservableList2;
import com.alvilia.collect.SingleItemList;
import com.alvilia.collect.SortedArrayMap;
import com.alvilia.imogen.ImogenProperties;
import com.alvilia.imogen.Logger2;
import com.alvilia.imogen.ToolPackage;
import com.alvilia.imogen.Workspace;
import com.alvilia.imogen.builder.StatusClient;
import com.alvilia.imogen.builder.net.MulticastSender;
import com.alvilia.imogen.builder.net.ReplyMessage;
import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.utils.Settings;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TreeSet;

public final class WorkerFinder extends Observable
{
    private FinderConfig settings;
    private ObservableList2 toolSets;
    private SortedArrayMap teams;
    private SortedArrayMap toolSetsByName;
    private volatile WorkerPool workerPool;
    private Workspace workspace;
    private long lastPingTime;
    private String team;
    private String coordinator;
    private DefaultObservableList messages;
    private SlaveListener slaveListener;
    /**
     * Maps a coordinator address to a Client; a null value marks a dead link (set by
     * CoordinatorConnection.onError), which pingCoordinators redials. Writers lock the map itself.
     */
    Map connections;
    /**
     * Maps a coordinator address to the time in milliseconds of its last failed connect, so that
     * address is not retried for 10 seconds.
     */
    private Map lastFailedAttempt;
    /**
     * Zero means no limit; SlaveListener.addSlave applies any other value as each remote worker's
     * timeout.
     */
    private long jobLimit;
    private List coordinators;

    public WorkerFinder(WorkerPool pool, FinderConfig config) throws IOException {
        super();
        this.connections = new HashMap();
        this.lastFailedAttempt = new HashMap();
        this.settings = config;
        this.workerPool = pool;
        this.toolSets = new ObservableList2(new ArrayList());
        this.messages = new DefaultObservableList();
        this.workspace = pool.getWorkspace();
        // The listener binds its port here, which is why the throws below close it first.
        this.slaveListener = new SlaveListener(this);
        // Creates the teams and name-index maps, which must exist before getOrCreateTeam is
        // called; the empty set creates no team.
        this.setToolSets(new TreeSet());
        this.team = config.getTeamName();
        if (config.getCoordinators().isEmpty() && !config.isPeerToPeer()) {
            this.slaveListener.close();
            throw new IOException("Peer-to-peer disabled, but no coordinators set");
        }
        // The finally block fills the coordinator list whether or not the status fetch worked:
        // configured coordinators come first, then the coordinator named in the status, else none.
        // An IOException is fatal only when no coordinators are configured; otherwise construction
        // succeeds, and a team still unknown becomes "".
        try {
            try {
                try {
                    final Settings status = StatusClient.fetchStatus();
                    this.coordinator = (String)status.get("coordinator");
                    if (status.get("paused") != null || status.get("disabled") != null) {
                        throw new IOException("Slave is paused");
                    }
                    final String version = (String)status.get("version");
                    // Version strings are compared dot-separated part by part, numbers numerically.
                    if (compareVersions(version, "2.2.5b") < 0) {
                        throw new IOException("Local slave is incorrect version (" + version + ", require " + "2.2.5b" + " - " + ImogenProperties.VERSION + ")");
                    }
                    if (this.team == null) {
                        final String ourTeam = (String)status.get("team");
                        // Character code 44 is a comma, so a status team of "red,blue" gives
                        // "red".
                        final int comma = ourTeam.indexOf(44);
                        this.team = ((comma >= 0) ? ourTeam.substring(0, comma) : ourTeam);
                    }
                }
                catch (ConnectException cex) {
                    throw new IOException("Local slave not found");
                }
            }
            finally {
                this.coordinators = this.settings.getCoordinators();
                if (this.coordinators.isEmpty()) {
                    if (this.coordinator != null) {
                        this.coordinators = new SingleItemList(this.coordinator);
                    }
                    else {
                        this.coordinators = Collections.emptyList();
                    }
                }
            }
        }
        catch (IOException ex) {
            if (config.getCoordinators().isEmpty()) {
                this.slaveListener.close();
                throw ex;
            }
            if (this.team == null) {
                this.team = "";
            }
        }
    }

    /**
     * Splits on dots and compares part by part. Each part's leading digits are compared by length
     * first and then as text, which orders them numerically ("10" > "9"). On a tie the whole parts
     * are compared as text, so "5" < "5b". If all shared parts are equal, the version with more
     * parts is greater. Example: "2.2.5" against "2.2.5b" is negative, so that local slave is
     * refused.
     */
    private static int compareVersions(final String a, final String b) {
        final String[] pa = a.split("\\.");
        final String[] pb = b.split("\\.");
        for (int i = 0; i < pa.length && i < pb.length; i++) {
            final String na = pa[i].replaceAll("\\D.*$", "");
            final String nb = pb[i].replaceAll("\\D.*$", "");
            int c = (na.length() != nb.length()) ? na.length() - nb.length() : na.compareTo(nb);
            if (c == 0) {
                c = pa[i].compareTo(pb[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        return pa.length - pb.length;
    }

    /**
     * Returns null without trying when the last failure was less than 10 seconds ago. Otherwise it
     * connects in blocking mode, the default for a fresh SocketChannel, to port 8115. Only after
     * that does it switch to non-blocking, and it wraps a connected channel in a
     * CoordinatorConnection.
     */
    private Client connectCoordinator(final String address) {
        final Long time = (Long)this.lastFailedAttempt.get(address);
        if (time != null && System.currentTimeMillis() - time < 10000L) {
            return null;
        }
        SocketChannel channel = null;
        try {
            final InetAddress addr = InetAddress.getByName(address);
            channel = SocketChannel.open();
            channel.connect(new InetSocketAddress(addr, 8115));
            channel.configureBlocking(false);
            if (channel.isConnected()) {
                return new CoordinatorConnection(this, channel, address);
            }
            Logger2.getInstance().warn("Could not connect to coordinator '" + address + "'");
        }
        catch (IOException ex) {
            Logger2.getInstance().warn("Could not connect to coordinator '" + address + "': " + ex);
        }
        // Both an exception and a channel that is not connected close the channel and record the
        // failure time.
        StreamUtils.closeQuietly(channel);
        this.lastFailedAttempt.put(address, System.currentTimeMillis());
        return null;
    }

    public final String getTeam() {
        return this.team;
    }

    /**
     * A null or empty name means the finder's own team. Teams are created on demand and stay in
     * the map until setToolSets replaces it.
     */
    final Team getOrCreateTeam(String name) {
        if (name == null || name.length() == 0) {
            name = this.team;
        }
        Team team = (Team)this.teams.lookup(name);
        if (team == null) {
            team = new Team(name);
            this.teams.putValue(name, team);
        }
        return team;
    }

    /**
     * Every message goes into the observable message list and triggers an observer update; it is
     * printed to standard output only in verbose mode.
     */
    final void log(final String message) {
        if (this.settings.isVerbose()) {
            System.out.println("[WorkerFinder] " + message);
        }
        this.messages.add(message);
        this.notifyChanged();
    }

    final void notifyChanged() {
        this.setChanged();
        this.notifyObservers();
    }

    public final void pingCoordinators() {
        final long now = System.currentTimeMillis();
        if (now - this.lastPingTime > 5000L) {
            // The time is recorded before the tool check, so even a "not recruiting" call holds
            // off the next ping for 5 seconds.
            this.lastPingTime = now;
            if (!this.toolSetsByName.isEmpty()) {
                // Dialling runs under the connections lock, so it cannot interleave with
                // CoordinatorConnection.onError or with disconnectAll clearing the map.
                synchronized (this.connections) {
                    for (final String coordinator : (List<String>)this.coordinators) {
                        if (this.connections.get(coordinator) == null) {
                            final Client connection = this.connectCoordinator(coordinator);
                            if (connection != null) {
                                this.connections.put(coordinator, connection);
                                this.notifyChanged();
                            }
                        }
                    }
                }
                final Iterator iterator = this.teams.values().iterator();
                while (iterator.hasNext()) {
                    final Team team = (Team)iterator.next();
                    int index = 0;
                    // Each tool's source settings, plus its name and minimum version, are
                    // serialized with '|' and stored as toolset.0, toolset.1 and so on. That set
                    // is then serialized again under "toolsets". Each team gets its own message,
                    // which goes to every live coordinator and, in peer-to-peer mode, by
                    // multicast.
                    final Settings toolSetSettings = new Settings();
                    for (final ToolPackage tool : (Set<ToolPackage>)team.machines) {
                        final Settings toolSettings = tool.getSource().getSettings();
                        toolSettings.put("name", tool.getName());
                        toolSettings.put("min-version", tool.getRequiredVersion());
                        toolSetSettings.put("toolset." + index, toolSettings.serialize('\u007c'));
                        ++index;
                    }
                    final Settings ping = new Settings();
                    ping.put("toolsets", toolSetSettings.serialize('\u007c'));
                    ping.put("team", team.name);
                    ping.setBoolean("excuses", this.settings.isSendExcuses());
                    ping.put("workspace", this.workspace.getWorkspacePath());
                    final ReplyMessage message = new ReplyMessage(1364416514, ping.serialize('\u007c'));
                    if (!this.connections.isEmpty()) {
                        for (final Client connection2 : (Collection<Client>)this.connections.values()) {
                            if (connection2 != null) {
                                connection2.queueJob(message);
                            }
                        }
                    }
                    if (this.settings.isPeerToPeer() && this.hasToolSets()) {
                        MulticastSender.broadcast(message);
                    }
                    this.log("Ping: " + ping);
                }
            }
            else {
                this.log("Not recruiting, no need to ping");
            }
        }
    }

    final boolean hasToolSets() {
        return !this.toolSetsByName.isEmpty();
    }

    public final void stopListening() {
        this.slaveListener.close();
    }

    /**
     * The final multicast reuses the ping message code with no body.
     */
    public final void close() {
        this.log("Closing");
        this.disconnectAll();
        this.slaveListener.close();
        MulticastSender.broadcast(new ReplyMessage(1364416514));
    }

    /**
     * Rebuilds the whole index: the teams map starts empty, so teams that the handshake created on
     * demand are dropped too. Names are lower-cased, so "Main" and "main" clash; the first one
     * seen wins, and later ones only log a warning. An empty set also disconnects every
     * coordinator.
     */
    public final synchronized void setToolSets(final Set tools) {
        this.toolSets.clear();
        this.toolSets.addAll(tools);
        this.teams = new SortedArrayMap();
        this.toolSetsByName = new SortedArrayMap();
        for (final ToolPackage tool : (Set<ToolPackage>)tools) {
            final String name = tool.getName().toLowerCase();
            if (!this.toolSetsByName.containsKey(name)) {
                this.toolSetsByName.putValue(name, tool);
                this.getOrCreateTeam(tool.getTeam()).machines.add(tool);
            }
            else {
                Logger2.getInstance().warn("More than one tool set with the name " + tool.getName() + "!");
            }
        }
        if (tools.isEmpty()) {
            this.disconnectAll();
        }
        this.notifyChanged();
    }

    /**
     * Queues a message to every live coordinator, then empties the map, so the next ping with
     * tools pending redials each of them.
     */
    private void disconnectAll() {
        if (!this.connections.isEmpty()) {
            for (final Client connection : (Collection<Client>)this.connections.values()) {
                if (connection != null) {
                    connection.queueJob(new ReplyMessage(1364416515));
                }
            }
            synchronized (this.connections) {
                this.connections.clear();
            }
        }
    }

    public final void setJobLimit(final long limit) {
        this.jobLimit = limit;
    }

    public final synchronized ObservableList2 getToolSets() {
        return this.toolSets;
    }

    /**
     * Checked in this order: no pool gives Finished, a cap other than -1 reached by busy hosts
     * gives Full, no tool sets gives Waiting, and anything else gives Recruiting. Example: a cap
     * of 3 with 3 busy hosts gives Full even with tools pending.
     */
    public final TeamState getState() {
        if (this.workerPool == null) {
            return TeamState.Finished;
        }
        final int maxSlaves = this.settings.getMaxHosts();
        if (maxSlaves != -1 && HostRegistry.getInstance().countBusyHosts() >= maxSlaves) {
            return TeamState.Full;
        }
        if (this.toolSetsByName.isEmpty()) {
            return TeamState.Waiting;
        }
        return TeamState.Recruiting;
    }

    public final DefaultObservableList getMessages() {
        return this.messages;
    }

    public final FinderConfig getSettings() {
        return this.settings;
    }

    public final WorkerPool getWorkerPool() {
        return this.workerPool;
    }

    public final long getJobLimit() {
        return this.jobLimit;
    }

    public final boolean isConnected(final String name) {
        return this.connections.get(name) != null;
    }

    public final List getCoordinators() {
        return this.coordinators;
    }
}
