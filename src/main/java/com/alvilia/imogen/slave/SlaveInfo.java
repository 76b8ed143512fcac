/*
 * Holds the latest status a slave machine reported, keyed by the host name resolved from its
 * address. Only that host name decides equality, hash code and ordering by address. update parses
 * a newline-separated message body into the fields, defaulting missing trailing lines, and reads
 * extended details from a serialized string map on the eleventh line; it then notifies observers.
 * getStatus puts Blacklisted and Offline ahead of the reported status.
 */
package com.alvilia.imogen.slave;

import com.alvilia.imogen.discovery.HostName;
import com.alvilia.imogen.discovery.HostNameResolver;
import com.alvilia.imogen.discovery.ReceivedMessage;
import com.alvilia.imogen.utils.StringMap;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Observable;

/**
 * Status information reported by a slave machine
 */
public class SlaveInfo extends Observable implements Serializable, Comparable
{
    /**
     * Resolved once in the constructor and never reassigned here, so equality, hashing and
     * ordering stay stable for the object's lifetime.
     */
    private HostName machine;
    private long cacheSize;
    private int cpus;
    
    private int latency;
    private String os;
    private String status;
    private String team;
    
    private boolean busy;
    private boolean suspended;
    private boolean blacklisted;

    private long uptime;
    private String version;
    private String cpuType;
    private int cpuSpeed;
    private long freePhysicalMemory;
    private long totalPhysicalMemory;
    private long freeVirtualMemory;
    private long totalVirtualMemory;
    private String macAddress;
    private String coordinator;
    // This value is set from the admin port, and we may not know it yet, so
    // set it to 0 until we do.
    private int adminPort = 0;
    /**
     * Stays -1 until an update carries the eleventh line; such an update resets it to -1 if the
     * map has no maxCpus entry.
     */
    private int maxCpus = -1;
    
    public SlaveInfo(InetAddress address)
    {
        this.machine = HostNameResolver.getInstance().resolve(address);
    }

    public boolean equals(Object o)
    {
        if (o instanceof SlaveInfo)
           return (this == o) || this.machine.equals(((SlaveInfo)o).machine);
        
        return false;
     
    }

    public final HostName getMachine()
    {
        return machine;
    }

    public final long getCache()
    {
        return cacheSize;
    }

    public final int getCpus()
    {
        return cpus;
    }
    
    public final int getLatency()
    {
        return latency;
    }
    
    public final String getName()
    {
        return machine.getShortName();
    }

    public final String getOs()
    {
        return os;
    }
    
    /**
     * Blacklisting wins over everything; a machine that has never sent an update has no version
     * and shows Offline even though status may be null.
     */
    public final String getStatus()
    {
    	if (blacklisted)
    	{
    		return "Blacklisted";
    	}
        else if (!hasVersion())
        {
            return "Offline";
        }
    	
        return status;
    }

    public final String getTeam()
    {
        return team;
    }

    public final String getVersion()
    {
        return version;
    }
    
    /**
     * Hashes only machine, matching equals: 31 * 1 + machine's hash, or 31 when machine is null.
     */
    public  int hashCode()
    {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((this.machine == null) ? 0 : this.machine.hashCode());
        return result;
    }

    public final boolean isBlacklisted()
    {
    	return blacklisted;
	}

    public final boolean isBusy()
    {
        return busy;
    }

    public final boolean isSuspended()
    {
        return suspended;
    }

    public final void setBlacklisted(boolean value)
    {
    	blacklisted = value;
    }
    
    public final void resetLatency(int value)
    {
    	latency = 0;
    }

    public final void setOs(String os)
    {
        this.os = os;
    }
    
    public final void setStatus(String status)
    {
        this.status = status;
    }

    public final void setTeam(String team)
    {
        this.team = team;
    }

    public String toString()
    {
        StringBuilder result;
        result = new StringBuilder(64);
        result.append(getClass().getSimpleName());
        result.append('[');
        result.append("address=").append(this.machine.getAddress());
        result.append(",blacklisted=").append(this.blacklisted);
        result.append(",cache=").append(this.cacheSize);
        result.append(",cpus=").append(this.cpus);
        result.append(",latency=").append(this.latency);
        result.append(",os=").append(this.os);
        result.append(",status=").append(this.status);
        result.append(",team=").append(this.team);
        result.append(",uptime=").append(this.uptime);
        result.append(",version=").append(this.version);
        result.append(']');
        return result.toString();
    }

	public final String getCpuType()
	{
		return cpuType;
	}

	public final int getCpuSpeed()
	{
		return cpuSpeed;
	}
	
	public final long getFreePhysicalMemory()
	{
		return freePhysicalMemory;
	}

    public final long getTotalPhysicalMemory()
    {
        return totalPhysicalMemory;
    }

    public final long getFreeVirtualMemory()
    {
        return freeVirtualMemory;
    }
    
    public final long getTotalVirtualMemory()
    {
        return totalVirtualMemory;
    }
    
    /**
     * Both memory totals stay 0 until an update includes the extended map, so this yields 0 before
     * then.
     */
    public final long getUsedPhysicalMemory()
    {
        return totalPhysicalMemory - freePhysicalMemory;
    }
    
    public final long getUsedVirtualMemory()
    {
        return totalVirtualMemory - freeVirtualMemory;
    }

    public final boolean hasVersion()
    {
        return version != null;
    }

    public final String getMacAddress()
    {
        return macAddress;
    }

    public final void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    /**
     * Blacklisted or unversioned machines return "Blacklisted" or "Offline" from getStatus, so
     * they never count as paused.
     */
    public final boolean isPaused()
    {
        return getStatus().equals("paused");
    }

    public final String getCoordinator()
    {
        return coordinator;
    }

    /**
     * update stores "" when the map has no coordinator entry, which this treats the same as null.
     */
    public final boolean hasCoordinator()
    {
        return coordinator != null && coordinator.length() > 0;
    }

    public final int getAdminPort()
    {
        return adminPort;
    }

    /**
     * Update the slave info with current details from the slave.
     * 
     * @param message
     *            message from the slave update packet
     */
    public final void update(ReceivedMessage message)
    {
        // Example body "v1\n4\nidle\nLinux\n?\n3600\nteamA" gives version v1, 4 cpus, status idle,
        // os Linux, cache -1, uptime 3600 and team teamA. A body with fewer than three lines or a
        // non-numeric cpu count throws before any observer is notified.
        String body = message.body;
        String[] lines = body.split("\n");
        this.latency = message.getElapsed();
        this.version = lines[0];
        this.cpus = Integer.parseInt(lines[1]);
        this.status = lines[2];
        this.os = lines.length > 3 ? lines[3] : "unknown";
        // A "?" in the cache line means the size is not known and is stored as -1, like a missing
        // line.
        this.cacheSize = lines.length > 4 && !lines[4].equals("?") ? Long
                .parseLong(lines[4]) : -1;
        this.uptime = lines.length > 5 ? Long.parseLong(lines[5]) : -1;
        this.team = lines.length > 6 ? lines[6] : "-";
        // suspended and busy are only touched when an eighth line exists, so shorter messages keep
        // the values from the previous update.
        if (lines.length > 7)
        {
            this.suspended = Boolean.parseBoolean(lines[7]);
            this.busy = lines.length > 8 && Boolean.parseBoolean(lines[8]);
        }

        // The extended map lives at index 10 only; messages with ten or fewer lines leave all
        // map-derived fields unchanged.
        if (lines.length > 10)
        {
            StringMap map = StringMap.deserialize(lines[10]);
            String temp;
            // An absent macAddress keeps the previously stored value, unlike the other map fields,
            // which fall back to defaults.
            if ((temp = (String)map.get("macAddress")) != null)
            {
                this.macAddress = temp;
            }
            this.cpuType = (String)map.get("cpuType");
            temp = (String)map.get("cpuSpeed");
            // The speed may be sent with a fraction and is truncated, e.g. "2400.7" becomes 2400.
            this.cpuSpeed = (int)(temp == null ? 0.0 : Double
                    .parseDouble(temp));
            this.freePhysicalMemory = Long.parseLong(map.getString(
                    "freePhysicalMemory", "0"));
            this.totalPhysicalMemory = Long.parseLong(map.getString(
                    "totalPhysicalMemory", "0"));
            this.freeVirtualMemory = Long.parseLong(map.getString(
                    "freeVirtualMemory", "0"));
            this.totalVirtualMemory = Long.parseLong(map.getString(
                    "totalVirtualMemory", "0"));
            this.adminPort = map.getInt("adminPort", 0);
            this.coordinator = map.getString("coordinator", "");
            this.maxCpus = map.getInt("maxCpus", -1);
        }
        // setChanged is required before notifyObservers or Observable skips the notification.
        setChanged();
        notifyObservers();
    }

    public final int getMaxCpus()
    {
        return maxCpus;
    }

    /**
     * Ordering is by address through HostName, consistent with equals only as far as
     * compareByAddress agrees with HostName equality.
     */
    public int compareTo(Object o)
    {
        final SlaveInfo slaveInfo = (SlaveInfo)o;
        return this.machine.compareByAddress(slaveInfo.machine);
    }
}
