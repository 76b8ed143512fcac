/*
 * Holds one slave's discovery reply. The message body is split into newline-separated fields and
 * parsed into version, CPU count and status, plus optional OS, cache, uptime and team. The
 * sender's address is resolved to a host name, and the latency is supplied by the caller.
 * Instances order by address text.
 */
package com.alvilia.imogen.commands;

import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.HostNameResolver;
import com.alvilia.imogen.discovery.Message2;

import java.net.DatagramPacket;

public final class SlaveInfo implements Comparable {

    private HostName address;
    private String version;
    private int cpus;
    private long cache;
    private String status;
    private String os;
    private String team;
    private int latency;
    private long uptime;

    /**
     * Compares by resolved address text, not by short host name; the argument must be a SlaveInfo,
     * or a ClassCastException results.
     */
    public final int compareTo(Object object) {
        SlaveInfo slave = (SlaveInfo) object;
        return address.getAddressText().compareTo(slave.address.getAddressText());
    }

    public SlaveInfo(DatagramPacket packet, Message2 message, int roundTripTimeMs) {
        // The first three fields are required: fewer lines cause ArrayIndexOutOfBoundsException,
        // and a non-numeric CPU field causes NumberFormatException.
        String[] info = message.body.split("\n");

        address = HostNameResolver.getInstance().resolve(packet.getAddress());
        version = info[ 0 ];
        cpus = Integer.parseInt(info[ 1 ]);
        status = info[ 2 ];
        os = info.length > 3 ?
                info[ 3 ] :
                "win32"; // No OS reported, so assume Windows

        // '?' means the slave reported no cache
        cache = (info.length > 4 && !info[ 4 ].equals("?")) ?
                Long.parseLong(info[ 4 ]) :
                -1;
        // Uptime is -1 when the sixth field is missing; unlike cache there is no "?" case, so any
        // non-numeric value throws NumberFormatException.
        uptime = info.length > 5 ?
                 Long.parseLong(info[ 5 ]) :
                -1;

        // A missing seventh field gives the team "-".
        team = info.length > 6 ? info[ 6 ] : "-";

        latency = roundTripTimeMs;
    }

    public HostName getAddress() {
        return address;
    }

    public long getCache() {
        return cache;
    }

    public int getCpus() {
        return cpus;
    }

    public int getLatency() {
        return latency;
    }

    public String getOs() {
        return os;
    }

    public String getStatus() {
        return status;
    }

    public String getTeam() {
        return team;
    }

    public long getUptime() {
        return uptime;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(128);
        buf.append(getClass().getSimpleName()).append(" (").append("address=").append(address).append(
                                                                                                     ", version=").append(version)
            .append(", cpu=").append(cpus).append(", os=").append(os).append(", team=").append(team)
            .append(", latency=").append(latency).append(", uptime=").append(uptime).append(", status=")
            .append(status)


        .append(")");
        return buf.toString();
    }

    public String getHostName() {
        // Short name of the resolved address; ListSlaves sorts and prints by this value.
        return address.getShortName();
    }

}
