/*
 * Multicasts a 0x51535866 ping to the monitor group, then reads acknowledgements from the monitor
 * socket. For each new source address it adds a HostInfo to the HostList, and for a known one it
 * updates the existing entry. Collection ends when no packet arrives for 500 ms, which surfaces as
 * the expected SocketTimeoutException; any other error is logged.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.builder.net.MulticastSender;
import com.alvilia.imogen.slave.HostInfo;
import com.alvilia.imogen.slave.HostList;

import java.net.DatagramPacket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

/**
 * This class provides auto-discovery of Slaves on the network
 * 
 */
public final class DiscoveryListener implements Runnable {

	private final static Logger logger = Logger.getLogger(DiscoveryListener.class);
	private final HostList slaveRegistry;
	private final byte[] buffer;

	/**
	 * Create a new DiscoveryListener
	 * 
	 * @param slaveRegistry -
	 *            the list of Slaves on the network
	 */
	public DiscoveryListener(HostList slaveRegistry) {
		this.buffer = new byte[1024];
		this.slaveRegistry = slaveRegistry;
	}

	@Override
	public final void run() {
		long start;
		HostInfo info;
		info = null;
		// Taken before sending, so the ping time includes the send; an ack arriving 12,400,000 ns
		// later gives 12 ms.
		start = System.nanoTime();
		MulticastSender.sendToMonitor(new PingPacket(0x51535866));
		try {
			MulticastSender.getMonitorSocket().setSoTimeout(500);
			do {
				DatagramPacket inPacket = new DatagramPacket(buffer, buffer.length);
				MulticastSender.getMonitorSocket().receive(inPacket);
				PingPacket packet = new PingPacket(inPacket);
				// Anything but an acknowledgement, such as another ping on the group, is skipped
				// without touching the registry.
				if (!packet.isAck())
					continue;
				packet.measurePing(start);
				info = slaveRegistry.getHostByAddress(inPacket.getAddress());
				if (info == null) {
					HostInfo fresh;
					fresh = new HostInfo(inPacket.getAddress());
					fresh.updateFrom(packet);
					slaveRegistry.addHost(fresh);
				} else {
					info.updateFrom(packet);
				}
			} while (true);
		} catch (SocketTimeoutException e) {
			// Socket timeout, that's fine
		} catch (Throwable t) {
			logger.error(t, t);
		}
	}
}
