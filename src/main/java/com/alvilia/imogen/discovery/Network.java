package com.alvilia.imogen.discovery;

import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.ImogenFailureException;
import com.alvilia.imogen.utils.Platform;
import com.alvilia.util.Pair;
import org.apache.log4j.Logger;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static helpers for querying the local network interfaces.
 */
public class Network
{
	private static final Logger log = Logger.getLogger(Network.class);

	public static boolean isLocalAddress(InetAddress address)
	{
		// Loopback counts as local as well as the chosen address; the first call may trigger
		// interface discovery.
		return address.isLoopbackAddress() || address.equals(getLocalAddress());
	}

	/** Did the packet come from this machine? */
	public static boolean isLocalPacket(DatagramPacket packet)
	{
		return isLocalAddress(packet.getAddress());
	}

	public static void reset()
	{
		// Clearing both caches makes the next lookups query the interfaces again.
		localAddress = null;
		loopbackAddress = null;
	}

	/**
	 * Determines the "most likely" most global address we should use.
	 */
	public static InetAddress findGlobalAddress()
	{
		// A machine can have many addresses assigned to it, so all of them are
		// sorted by priority and the highest one is used.

		InetAddress[] ips	= listIPv4Addresses();

		// Addresses of equal priority compare as equal, so the set keeps only the first of each
		// priority, in interface order.
		Set			searcher	= new TreeSet(new AddressComparator());
		for (int i = 0; i < ips.length; i++)
			searcher.add(ips[i]);

		if (searcher.size() == 0)
			throw new ImogenFailureException("No network subsystem present");
	
		// The first element has the highest priority, because the comparator sorts in descending
		// order.
		InetAddress best	= (InetAddress) (searcher.toArray())[0];

		if (AddressComparator.getPriority(best) < 1)
			throw new BuildException("Sufficiently global network inteface not found");

		return best;
	}

	private static InetAddress localAddress	= null;

	public static InetAddress getLocalAddress()
	{
		// Computed once and cached until reset(); if no address is found, the exception is thrown
		// from here.
		if (localAddress == null)
		{
			localAddress	= findGlobalAddress();
			
			// Loopback is chosen only when no other IPv4 address exists, because every other
			// address ranks higher.
			if (localAddress.isLoopbackAddress())
				log.warn("No network adaptor detected, using localhost");				
		}
		return localAddress;
	}

	private static InetAddress loopbackAddress	= null;

	/** Queries network interfaces and returns the last loopback IPv4 address found. */
	public static InetAddress getLoopbackAddress() 
	{
		if (loopbackAddress == null)
		{
			InetAddress[] ips				= listIPv4Addresses();

			InetAddress loopback		= null;
			for (int i = 0; i < ips.length; i++)
			{
				// Each match overwrites the last, so the last loopback address listed wins.
				if (ips[i].isLoopbackAddress())
					loopback = ips[i];
			}

			if (loopback == null)
				throw new ImogenFailureException("No network subsystem present");

			loopbackAddress	= loopback;
		}
		return loopbackAddress;
	}

	/** Returns all the IPv4 addresses available to the host. */
	public static InetAddress[] listIPv4Addresses()
	{
		try
		{
			List			addresses	= new LinkedList();
			for (Enumeration interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();)
			{
				NetworkInterface networkInterface			= (NetworkInterface) interfaces.nextElement();
				Enumeration 		 interfaceAddresses		= networkInterface.getInetAddresses();
				while (interfaceAddresses.hasMoreElements())
				{
					Object address	= interfaceAddresses.nextElement();
					if (address instanceof Inet4Address)
						addresses.add(address);
				}
			}

			final InetAddress[] result	= new InetAddress[addresses.size()];
			addresses.toArray(result);
			return result;
		}
		catch (SocketException e)
		{
			e.printStackTrace();
		}
		// A failed interface query yields an empty array, which callers treat as having no
		// network.
		return new InetAddress[0];
	}

	/** Caches the previous lookup of an address's hardware (MAC) name. */
	private static Pair reverseCache	= new Pair(null, "");

	public static String resolveHostName(InetAddress address)
	{
		synchronized (Network.class)
		{
			// Only the most recent lookup is remembered; asking for another address replaces it.
			if (reverseCache.getFirst() != null && reverseCache.getFirst().equals(address))
			{
				return (String) reverseCache.getSecond();
			}

			final String name	= Platform.getPlatform().lookupMacAddress(address);
			reverseCache			= new Pair(address, name);
			return name;
		}
	}
}
