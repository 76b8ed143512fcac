/*
 * Chooses and caches the local IPv4 address used for networking and answers whether an address or
 * packet is local. getLocalAddress prefers the adaptor set in GlobalOptions, else
 * getCachedAddress, which on first use lists addresses through getInterfaceAddresses and ranks
 * them in selectAddress. Both cached addresses sit in static fields and, once set, are returned
 * unchanged.
 */
package com.alvilia.imogen.system;

import com.alvilia.imogen.GlobalOptions;
import com.alvilia.imogen.discovery.Network;
import com.alvilia.imogen.error.ImogenFailureException;
import com.alvilia.imogen.utils.Platform;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class NetworkUtils {

	private static final Logger LOG = Logger.getLogger(NetworkUtils.class);

	private static InetAddress cachedAddress = null;
	private static InetAddress loopbackAddress = null;

	/**
	 * Loopback addresses count as local without consulting the adaptor; otherwise the first call
	 * may wait up to about ten seconds while an address is selected.
	 */
	public static boolean isLocalAddress(final InetAddress address) {
		if (address.isLoopbackAddress() || address.equals(getLocalAddress()))
			return true;
		return false;
	}

	public static boolean isLocalPacket(final DatagramPacket packet) {
		return (isLocalAddress(packet.getAddress()));
	}

	public static InetAddress getLocalAddress() {
		InetAddress localAddress = GlobalOptions.getInstance().getNetworkAdaptor();
		if (localAddress == null) {
			localAddress = NetworkUtils.getCachedAddress();
		}
		return (localAddress);
	}

	public static InetAddress getCachedAddress() {
		if (cachedAddress == null) {
			InetAddress interfaces[] = getInterfaceAddresses();
			cachedAddress = selectAddress(interfaces);
		}

		return (cachedAddress);
	}

	public static InetAddress getLoopbackAddress() {
		if (loopbackAddress == null) {
			InetAddress interfaces[] = getInterfaceAddresses();
			InetAddress localLoopback = null;

			// The loop does not stop early, so when several loopback addresses exist the last one
			// listed is kept.
			for (int i = 0; i < interfaces.length; i++) {
				if (interfaces[i].isLoopbackAddress()) {
					localLoopback = interfaces[i];
				}
			}

			if (localLoopback == null) {
				throw new ImogenFailureException("No network subsystem present");
			}

			loopbackAddress = localLoopback;
		}

		return (loopbackAddress);
	}

	public static InetAddress[] getInterfaceAddresses() {
		try {
			LinkedList addresses = new LinkedList();
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();

			while (interfaces.hasMoreElements()) {
				NetworkInterface iface = (NetworkInterface) interfaces.nextElement();

				Enumeration inets = iface.getInetAddresses();

				while (inets.hasMoreElements()) {
					InetAddress inet = (InetAddress) inets.nextElement();

					// IPv6 addresses on the same interfaces are skipped.
					if (inet instanceof Inet4Address) {
						addresses.add(inet);
					}
				}
			}

			InetAddress addressArray[] = new InetAddress [addresses.size()];
			addresses.toArray(addressArray);

			return (addressArray);
		}
		catch (SocketException e) {
			e.printStackTrace();
			// An empty array makes getLoopbackAddress throw, and makes selectAddress retry until a
			// later listing succeeds or its retries run out.
			return (new InetAddress [0]);
		}
	}

	// Prefers a public address, then a site-local one outside 192.168, then any site-local one;
	// retries for a while before falling back to the loopback address.
	private static InetAddress selectAddress(InetAddress[] interfaces) {
		InetAddress localAddress = null;
		int initCount = 10;

		while (localAddress == null) {
			int i;
			for (i = 0; i < interfaces.length; i++) {
				// First pass: the first address that is neither loopback, link-local nor
				// site-local wins, and later ones are only logged.
				if (!interfaces[i].isLoopbackAddress() && !interfaces[i].isLinkLocalAddress()) {
					if (!interfaces[i].isSiteLocalAddress()) {
						if (localAddress != null) {
							LOG.warn("Ignoring multiple NIC @ address " + interfaces[i]);
						} else {
							localAddress = interfaces[i]; // primary NIC
						}
					}
				}
			}

			if (localAddress == null) {
				for (i = 0; i < interfaces.length; i++) {
					if (!interfaces[i].isLoopbackAddress()) {
						if (interfaces[i].isSiteLocalAddress()) {
							InetAddress addr = interfaces[i];

							if (!(addr.getHostAddress().startsWith("192.168"))) {
								if (localAddress != null) {
									LOG.warn(
										"Ignoring multiple NIC @ address "
									+ interfaces[i]);
								} else {
									localAddress = interfaces[i]; // primary NIC
								}
							}
						}
					}
				}

				if (localAddress == null) {
					for (i = 0; i < interfaces.length; i++) {
						if (!interfaces[i].isLoopbackAddress()) {
							if (interfaces[i].isSiteLocalAddress()) {
								if (localAddress != null) {
									LOG.warn("Ignoring multiple NIC @ address " + interfaces[i]);
								} else {
									localAddress = interfaces[i]; // primary NIC
								}
							}
						}
					}

					if (localAddress == null) {
						// The counter starts at 10 and is tested before decrementing, so ten
						// failed passes each sleep one second and the eleventh falls back instead
						// of waiting.
						if (initCount-- == 0) {
							// A link-local address ranks last, but still above loopback.
							for (i = 0; i < interfaces.length && localAddress == null; i++) {
								if (interfaces[i].isLinkLocalAddress()) localAddress = interfaces[i];
							}
							// The break leaves the outer loop with the link-local address,
							// skipping the loopback search.
							if (localAddress != null) break;
							LOG.warn("No network adaptor detected, using localhost");
							for (i = 0; i < interfaces.length; i++) {
								if (interfaces[i].isLoopbackAddress()) {
									localAddress = interfaces[i];
								}
							}

							if (localAddress == null) {
								throw new ImogenFailureException("No network subsystem present");
							}

							break;
						}

						LOG.warn("Waiting for NIC to initialise");

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// Interfaces are listed again after each wait, so an adaptor that comes up
						// late can be picked on the next pass.
						interfaces = getInterfaceAddresses();
					}
				}
			}
		}

		return (localAddress);
	}

	public static String resolveName(final InetAddress address) {
		return (Network.resolveHostName(address));
	}
}
