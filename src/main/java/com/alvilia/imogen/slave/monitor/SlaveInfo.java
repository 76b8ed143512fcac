package com.alvilia.imogen.slave.monitor;

import java.net.DatagramPacket;
import java.net.InetAddress;

import com.alvilia.util.Formats;
import com.alvilia.imogen.builder.net.Message2;

/**
 * Parsed data from an ACK packet.
 */
public final class SlaveInfo implements Comparable
{

	/** The address. */
	private InetAddress address;

	/** The version. */
	private String version;

	/** The cpu count. */
	private int cpuCount;

	/** The os. */
	private String os;

	/** The status. */
	private String status;

	/** The team. */
	private String team;

	/** The cache. */
	private long cache;

	/** The latency. */
	private int latency;

	/** The uptime. */
	private long uptime;


	/**
	 * Instantiates a new slave info.
	 * 
	 * @param packet The packet
	 * @param data The message data contained within the packet
	 * @param latency The latency
	 */
	public SlaveInfo(DatagramPacket packet, Message2 data, int latency)
	{
		// The body holds newline-separated fields: version, CPU count, status, then optional os,
		// cache, uptime and team. A missing required field throws IndexOutOfBoundsException, and a
		// non-numeric one throws NumberFormatException. For example, "v\n4\nidle" gives os
		// "win32", cache -1, uptime -1 and team "-".
		final String[] fields = data.body.split("\n");
		this.address = packet.getAddress();
		this.version = fields[0];
		this.cpuCount = Integer.parseInt(fields[1]);
		this.status = fields[2];
		this.os = fields.length > 3 ? fields[3] : "win32";
		// A cache field of "?" maps to -1, the same as an absent field.
		this.cache = fields.length > 4 && !fields[4].equals("?") ? Long.parseLong(fields[4]) : -1;
		this.uptime = fields.length > 5 ? Long.parseLong(fields[5]) : -1;
		this.team = fields.length > 6 ? fields[6] : "-";
		this.latency = latency;
	}


	/**
	 * Gets the address.
	 * 
	 * @return the address
	 */
	public final InetAddress getAddress()
	{
		return this.address;
	}


	/**
	 * Gets the cache.
	 * 
	 * @return the cache
	 */
	public final long getCache()
	{
		return this.cache;
	}


	/**
	 * Gets the cpu count.
	 * 
	 * @return the cpu count
	 */
	public final int getCpuCount()
	{
		return this.cpuCount;
	}


	/**
	 * Gets the latency.
	 * 
	 * @return the latency
	 */
	public final int getLatency()
	{
		return this.latency;
	}


	/**
	 * Gets the os.
	 * 
	 * @return the os
	 */
	public final String getOs()
	{
		return this.os;
	}


	/**
	 * Gets the status.
	 * 
	 * @return the status
	 */
	public final String getStatus()
	{
		return this.status;
	}


	/**
	 * Gets the team.
	 * 
	 * @return the team
	 */
	public final String getTeam()
	{
		return this.team;
	}


	/**
	 * Gets the uptime.
	 * 
	 * @return the uptime
	 */
	public final long getUptime()
	{
		return this.uptime;
	}


	/**
	 * Gets the version.
	 * 
	 * @return the version
	 */
	public final String getVersion()
	{
		return this.version;
	}


	public final String toString()
	{
		final StringBuilder str = new StringBuilder(128);
		str.append(getClass().getSimpleName());
		str.append(" (address=").append(this.address);
		str.append(", version=").append(this.version);
		str.append(", cpu=").append(this.cpuCount);
		str.append(", os=").append(this.os);
		str.append(", team=").append(this.team);
		str.append(", latency=").append(this.latency);
		str.append(", uptime=").append(this.uptime);
		str.append(", status=").append(this.status);
		str.append(")");
		return str.toString();
	}


	public final String getAddressText()
	{
		// This does a name lookup on every call.
		return this.address.getHostName();
	}


	/**
	 * Compare to.
	 * 
	 * @param o The other object
	 * 
	 * @return the int
	 */
	public final int compareTo(Object o)
	{
		final SlaveInfo other = (SlaveInfo)o;
		return this.address.getHostAddress().compareTo(other.address.getHostAddress());
	}
}
