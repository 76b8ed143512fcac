/*
 * Mutable set of options read by WorkerFinder, SlaveListener and ReadingParamsState while
 * recruiting slave hosts; the setters store values exactly as given, with no checks.
 */
package com.alvilia.imogen.builder.slaves;

import java.util.Collections;
import java.util.List;

public final class FinderConfig
{
    private boolean localOnly;
    private boolean verbose;
    private boolean sendExcuses;
    /**
     * -1 means no limit: WorkerFinder.getState and ReadingParamsState skip the host-count test
     * when the value is -1.
     */
    private int maxHosts;
    /**
     * Coordinator addresses, read as strings by WorkerFinder, which refuses to start when this is
     * empty and peer-to-peer is off.
     */
    private List coordinators;
    private boolean peerToPeer;
    /**
     * Null by default, in which case WorkerFinder takes the team from the local slave's status.
     */
    private String teamName;

    public FinderConfig() {
        super();
        this.maxHosts = -1;
        // Peer-to-peer is on by default, so pings are multicast as well as sent to coordinators.
        this.peerToPeer = true;
        this.coordinators = Collections.emptyList();
    }

    public final void setLocalOnly(final boolean localOnly) {
        this.localOnly = localOnly;
    }

    public final boolean isLocalOnly() {
        return this.localOnly;
    }

    public final void setVerbose(final boolean verbose) {
        this.verbose = verbose;
    }

    public final boolean isVerbose() {
        return this.verbose;
    }

    public final void setSendExcuses(final boolean sendExcuses) {
        this.sendExcuses = sendExcuses;
    }

    public final boolean isSendExcuses() {
        return this.sendExcuses;
    }

    public final void setMaxHosts(final int maxSlaves) {
        this.maxHosts = maxSlaves;
    }

    public final int getMaxHosts() {
        return this.maxHosts;
    }

    public final List getCoordinators() {
        return this.coordinators;
    }

    public final void setCoordinators(final List coordinators) {
        this.coordinators = coordinators;
    }

    public final void setPeerToPeer(final boolean enable) {
        this.peerToPeer = enable;
    }

    public final boolean isPeerToPeer() {
        return this.peerToPeer;
    }

    public final void setTeamName(final String name) {
        this.teamName = name;
    }

    public final String getTeamName() {
        return this.teamName;
    }
}
