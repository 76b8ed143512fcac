package com.alvilia.imogen.slave;

import com.alvilia.imogen.slave.net.PingPacket;
import com.alvilia.imogen.utils.Settings;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Observable;

/**
 * Contains information about a host on the network.
 *
 * @see HostList
 */
public class HostInfo extends Observable
		implements Serializable, Comparable
{
    
	/**
     * IP address of the host.
     */
    private InetAddress address;

    /**
     * Whether this host is completely blocked from accepting jobs.
     */
    private boolean blacklisted;

    /**
     * Approximate number of files in the host's cache.
     */
    private long cache;

    /** Number of CPUs of the machine */
    private int cpus;

    /**
     * Time taken to receive an acknowledge after pinging the host.
     */
    private int latency;

    /**
     * Name of the host.
     */
    private String name;

    /**
     * Operating system running on the host.
     */
    private String os;

    /**
     * Current status of the host.
     */
    private String status;

    /**
     * Team that this machine belongs to.
     */
    private String team;

    /**
     * Set from reply field 8 in updateFrom; false until a reply carries at least eight fields.
     */
    private boolean ready;
    
    /**
     * Set from reply field 7 in updateFrom; false until a reply carries at least eight fields.
     */
    private boolean busy;
    
    /**
     * System uptime of the host.
     */
    private long uptime;

    /**
     * Imogen version running on the host machine.
     */
    private String version;

    /** CPU type */
    private String cpuType;

    /** CPU Speed */
    private int cpuSpeed;

    /** Free Physical Memory **/
    private long freePhysicalMemory;

    /** Total Physical Memory **/
    private long totalPhysicalMemory;

    /** Free Virtual Memory **/
    private long freeVirtualMemory;

    /** Total Virtual Memory **/
    private long totalVirtualMemory;

    /** MAC address of the machine */
    private String macAddress;

    /** Coordinator of this machine */
    private String coordinator;

    /** Port of the admin server */
    private int adminPort;

    /**
     * Creates a new HostInfo object with the specified IP address, which is
     * also used as its initial name.
     *
     * @param address
     *      IP address of the host.
     */
    public HostInfo(InetAddress address)
    {
        super();
        this.address = address;
        // The name starts as the dotted address. HostList treats a host whose name still equals
        // its address as unresolved and queues it for name lookup.
        this.name = address.getHostAddress();
    }

    /**
     * Returns whether this HostInfo represents the same host as the specified
     * object.
     *
     * @param object
     *      Object to compare with.
     * @return
     *      Whether this HostInfo is the same host as <code>object</code>.
     */
    public boolean equals(Object object)
    {
        boolean result = false;

        if (object instanceof HostInfo)
        {
            // Identity is the address alone, matching hashCode, so two replies from one address
            // count as the same host.
            result =
                (this == object || this.address.equals(((HostInfo)object).address));
        }

        return result;
    }

    /**
     * Returns the IP address of the host.
     *
     * @return IP address of the host.
     */
    public final InetAddress getAddress()
    {
        return address;
    }

    /**
     * Returns the approximate number of files in this host's cache.
     *
     * @return
     *      Approximate number of files in this host's cache, or -1 if unknown.
     */
    public final long getCache()
    {
        return cache;
    }

    /**
     * Returns the number of CPUs of this host.
     *
     * @return Number of CPUs of this host.
     */
    public final int getCpus()
    {
        return cpus;
    }

    /**
     * Returns the time taken to receive an acknowledgement after pinging the
     * host.
     *
     * @return Time taken to receive an ack.
     */
    public final int getLatency()
    {
        return latency;
    }

    /**
     * Returns whether the host is blacklisted.
     *
     * @return
     *      <code>true</code> if the host is blacklisted, else <code>false</code>.
     */
    public final boolean isBlacklisted()
    {
    	return blacklisted;
    }

    public final boolean isReady()
    {
    	return ready;
    }

    public final boolean isBusy()
    {
    	return busy;
    }

    /**
     * Returns the name of the host.
     *
     * @return Name of the host.
     */
    public final String getName()
    {
        return name;
    }

    /**
     * Returns the name of the operating system running on the host.
     *
     * @return Platform's OS name.
     */
    public final String getOs()
    {
        return os;
    }

    /**
     * Returns the host's current status.
     *
     * @return Host's current status.
     */
    public final String getStatus()
    {
    	// Blacklisting takes priority over being offline, and both override the status the host
    	// reported.
    	if (blacklisted) return "Blacklisted";
        if (!isOnline()) return "Offline";
        
        return status;
    }

    /**
     * Returns this host's team.
     *
     * @return This host's team.
     */
    public final String getTeam()
    {
        return team;
    }

    /**
     * Returns the version of Imogen running on this host.
     *
     * @return Version of Imogen.
     */
    public final String getVersion()
    {
        return version;
    }

    /**
     * Returns a hash code based on this host's IP address.
     *
     * @return Hash code.
     */
    public int hashCode()
    {
    	// Only the address is hashed, as equals requires. With result 0 this equals
    	// address.hashCode().
    	int PRIME = 31;
        int result = 0;
        result = PRIME * result + ((address == null) ? 0 : address.hashCode());
        return result;
    }

    public final void setBlacklisted(boolean value)
    {
    	blacklisted = value;
    }

    public final void resetLatency(int ping)
    {
    	latency = 0;
    }

    public final void setName(String value)
    {
    	name = value;
    }

    public final void setOs(String os)
    {
    	this.os = os;
    }

    public final void setStatus(String value)
    {
    	status = value;
    }

    public final void setTeam(String value)
    {
    	team = value;
    }

    /**
     * Returns a string representation of the host.
     *
     * @return A string representation of the host.
     */
    public String toString()
    {
        StringBuilder s;

        s = new StringBuilder(64);
        s.append(this.getClass().getSimpleName());
        s.append('[');
        s.append("name=").append(name);
        s.append(",address=").append(address);
        s.append(",blacklisted=").append(blacklisted);
        s.append(",cache=").append(cache);
        s.append(",cpus=").append(cpus);
        s.append(",latency=").append(latency);
        s.append(",os=").append(os);
        s.append(",status=").append(status);
        s.append(",team=").append(team);
        s.append(",uptime=").append(uptime);
        s.append(",version=").append(version);
        s.append(']');

        return s.toString();
    }

    public final String getCpuType() {
        return cpuType;
    }

    public final int getCpuSpeed() {
        return cpuSpeed;
    }

    public final long getFreePhysicalMemory() {
        return freePhysicalMemory;
    }

    public final long getTotalPhysicalMemory() {
        return totalPhysicalMemory;
    }

    public final long getFreeVirtualMemory() {
        return freeVirtualMemory;
    }

    public final long getTotalVirtualMemory() {
        return totalVirtualMemory;
    }

    /**
     * Used memory is total minus free, for example 8192 - 2048 = 6144. Both are 0 until a reply
     * includes platform settings.
     */
    public final long getUsedPhysicalMemory() {
        return totalPhysicalMemory - freePhysicalMemory;
    }

    public final long getUsedVirtualMemory() {
        return totalVirtualMemory - freeVirtualMemory;
    }

    /**
     * Only updateFrom sets version, so a host that has never answered a ping reads as offline.
     */
    public final boolean isOnline() {
        return (version != null);
    }

    public final String getMacAddress() {
        return macAddress;
    }

    /**
     * Goes through getStatus, so a blacklisted or offline host is never paused. The comparison is
     * case-sensitive.
     */
    public final boolean isPaused() {
        return getStatus().equals("paused");
    }

    public final String getCoordinator() {
        return coordinator;
    }

    public final boolean hasCoordinator() {
        // An empty string counts as no coordinator; updateFrom stores "" when the settings omit
        // it.
        return coordinator != null && coordinator.length() > 0;
    }

    public final int getAdminPort() {
        return adminPort;
    }

    /**
     * The reply holds newline-separated fields: 0 version, 1 CPU count, 2 status, 3 os, 4 cache
     * count or "?", 5 uptime, 6 team, 7 busy, 8 ready, 9 connected, 10 platform settings. Fields 0
     * to 2 must be present and field 1 must be numeric, or this throws. split drops trailing empty
     * fields, so blank trailing values fall back to their defaults.
     */
    public final void updateFrom(PingPacket packet)
    {
        final String[] fields = packet.body.split("\n");

        latency = packet.getPingTime();

        // Setting version is what makes isOnline true.
        version = fields[0];
        cpus = Integer.parseInt(fields[1]);
        status = fields[2];
        os = (fields.length > 3) ?
                fields[3] :
                "unknown";
        // "?" or a missing field stores -1, the "unknown" value documented on getCache.
        cache = (fields.length > 4 && !fields[4].equals("?")) ?
                Long.parseLong(fields[4]) :
                -1;
        uptime = fields.length > 5 ?
        		Long.parseLong(fields[5]) :
        		-1;
        team = fields.length > 6 ? fields[6] : "-";
        
        if (fields.length > 7) {
        	busy = Boolean.parseBoolean(fields[7]);
            ready = fields.length > 8 && Boolean.parseBoolean(fields[8]);
            boolean connected = fields.length > 9 && Boolean.parseBoolean(fields[9]);
        }
        
        if (fields.length > 10) {
            // Missing numeric keys default to 0, so the memory getters return 0 rather than
            // failing.
            final Settings platformSettings = Settings.parse(fields[10]);
            String mac = (String) platformSettings.get("macAddress");

            // The MAC is only overwritten when reported, so a value stored through setMacAddress
            // survives replies without one.
            if (mac != null) macAddress = mac;

            cpuType = (String) platformSettings.get("cpuType");
            cpuSpeed = platformSettings.getInt("cpuSpeed", 0);
            freePhysicalMemory =
                   Long.parseLong(platformSettings.getString("freePhysicalMemory", "0"));
            totalPhysicalMemory =
                    Long.parseLong(platformSettings.getString("totalPhysicalMemory", "0"));
            freeVirtualMemory =
                    Long.parseLong(platformSettings.getString("freeVirtualMemory", "0"));
            totalVirtualMemory =
                    Long.parseLong(platformSettings.getString("totalVirtualMemory", "0"));
            adminPort =
            		platformSettings.getInt("adminPort", 0);
            coordinator =
            		platformSettings.getString("coordinator", "");
        }

        // Observable ignores notifyObservers unless setChanged was called first.
        this.setChanged();
        notifyObservers();
    }
    
    public int compareTo(Object o) {
    	HostInfo h = (HostInfo)o;
    	return address.getHostAddress().compareTo(h.address.getHostAddress());
    }
    
    /**
     * Overwrites the MAC address; updateFrom keeps this value unless a reply reports one.
     */
    public final void setMacAddress(String value) {
    	macAddress = value;
    }
}
