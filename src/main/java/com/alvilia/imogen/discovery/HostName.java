package com.alvilia.imogen.discovery;

import com.alvilia.imogen.error.BuildException;

import java.net.InetAddress;
import java.util.Observable;

/** Representation of a remote host that will resolve to a host name asynchronously. */
public final class HostName extends Observable implements Comparable
{
	public HostName(final InetAddress address)
	{
		this.address = address;
		this.shortName = address.getHostAddress();
		this.fullName = shortName;
		// Hash comes from the same address text that equals compares, so equal hosts hash alike.
		this.hash = address.getHostAddress().hashCode();
	}

	public InetAddress getAddress()
	{
		return address;
	}

	/** Resolved hosts get their name set; all observers are notified of the
	 * change. */
	public void setHostName(final String hostName)
	{
		this.fullName = hostName;
		// A dotted name is cut at its first period, e.g. alpha.lan gives alpha; the bare address
		// text is kept whole.
		if (hostName.equals(address.getHostAddress()) == false && hostName.contains("."))
			this.shortName = hostName.substring(0, hostName.indexOf('.'));
		else
			this.shortName = hostName;

		// Observers are notified on the calling thread.
		setChanged();
		notifyObservers();
	}

	/** Compares using the textual {@link InetAddress} of each {@link HostName}. */
	public int compareByAddress(final HostName o)
	{
		return address.getHostAddress().compareTo(o.address.getHostAddress());
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		// Any argument that is not a HostName throws instead of returning false.
		if ((o instanceof HostName) == false)
			throw new BuildException("Comparing HostName with " + o.getClass());
		return address.getHostAddress().equals(((HostName) o).address.getHostAddress());
	}
	@Override
	public int hashCode()
	{
		return hash;
	}

	private int hash;

	/** Takes the first part of the full name until the first period. */
	private String shortName;
	public String getShortName()
	{
		return shortName;
	}

	/** The full domain name c.f. short name. */
	private String fullName;
	public String getFullName()
	{
		return fullName;
	}

	/** Is the address a local address? */
	public boolean isLocal()
	{
		return Network.isLocalAddress(address);
	}

	/** The IP address as text e.g. 192.168.0.1. */
	public String getAddressText()
	{
		return address.getHostAddress();
	}

	@Override
	public String toString()
	{
		return fullName;
	}

	/** Package protected so members of this package can see address. */
	InetAddress address;

	public int compareTo(Object o)
	{
		return this.compareByAddress((HostName) o);
	}
}
