package com.alvilia.imogen.discovery;

import com.alvilia.imogen.GlobalOptions;

import java.net.InetAddress;
import java.util.Comparator;

/**
 * Orders {@link InetAddress}es by descending priority: the configured network
 * adaptor first, then public addresses, then private networks, then loopback.
 */
public final class AddressComparator implements Comparator
{
	public static int getPriority(InetAddress address)
	{
		// The configured adaptor is tested first, so it wins even when it is the loopback address.
		if (address.equals(GlobalOptions.getInstance().getNetworkAdaptor()))
			return 1000;

		if (address.isLoopbackAddress())
			return 1;

		if (address.isLinkLocalAddress())
			return 5;

		final boolean isPrivate	= address.getHostAddress().startsWith("192.168")
																|| address.getHostAddress().startsWith("10.")
																|| address.getHostAddress().matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*");
		if (isPrivate)
			return 10;

		return 100;
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		final InetAddress a1	= (InetAddress) o1;
		final InetAddress a2	= (InetAddress) o2;
		final int p1					= getPriority(a1);
		final int p2					= getPriority(a2);
		// Sorts in descending order: public 100 against private 10 gives -90, so public sorts
		// first; equal priorities return 0.
		return p2 - p1;
	}
};
