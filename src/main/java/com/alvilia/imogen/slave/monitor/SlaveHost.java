package com.alvilia.imogen.slave.monitor;

import java.net.InetAddress;
import java.util.Date;

/**
 * Host information modeled for the slave monitor.
 */
public final class SlaveHost
{
	/** The address. */
	private final InetAddress address;

	/** The host name. */
	private String hostName;

	/** The info. */
	private SlaveInfo info;
	

	/**
	 * Instantiates a new slave host.
	 * 
	 * @param address The address
	 */
	public SlaveHost(InetAddress address)
	{
		this.address = address;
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
	 * Gets the column value.
	 * 
	 * @param index The index
	 * 
	 * @return the column value
	 */
	public final Object getColumnValue(int index)
	{
		// Index -1 always gives the numeric address. Index 0 shows the resolved name once the
		// resolver has set one.
		switch (index)
		{
		case -1:
			return address.getHostAddress();
		case 0:
			if (hostName == null)
			{
				return this.address.getHostAddress();
			}
			else
			{
				return this.hostName;
			}
		case 1: // team
			// Columns 1 to 8 stay null until the first ACK sets info. The viewer shows null as
			// "-", and the comparator sorts it last when ascending.
			if (this.info == null)
			{
				return null;
			}
			return this.info.getTeam();
		case 2: // os
			if (this.info == null)
			{
				return null;
			}
			return this.info.getOs();
		case 3: // ver
			if (this.info == null)
			{
				return null;
			}
			return this.info.getVersion();
		case 4: // cpu
			if (this.info == null)
			{
				return null;
			}
			// Autoboxes to Integer, which the viewer prints as-is.
			return this.info.getCpuCount();
		case 5: // cache
			if (this.info == null)
			{
				return null;
			}
			// Autoboxes to Long, which the viewer formats as a size.
			return this.info.getCache();
		case 6: // uptime
			if (this.info == null)
			{
				return null;
			}
			// Wrapped in a Date so the viewer formats it as a time instead of a size.
			return new Date(this.info.getUptime());
		case 7: // latency
			if (this.info == null)
			{
				return null;
			}
			return new Date(this.info.getLatency());
		case 8: // status
			if (this.info == null)
			{
				return null;
			}
			return this.info.getStatus();
		default:
			return null;
		}
	}

	/**
	 * Sets the host name.
	 * 
	 * @param hostName The new host name
	 */
	public final void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	/**
	 * Sets the info.
	 * 
	 * @param info The new info
	 */
	public final void setInfo(SlaveInfo info)
	{
		this.info = info;
	}

	
	public final String toString()
	{
		return this.address.toString();
	}
}
