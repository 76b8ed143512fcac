package com.alvilia.imogen.coordinator;

import com.alvilia.collect.AddressUtils;
import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.io.nexus.SocketListener;
import com.alvilia.imogen.slave.AddressBlacklist;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Accepts connections from slaves.
 */
final class AcceptSlavesListener implements SocketListener {

	/** The coordinator that handles the slaves */
	private Coordinator coordinator;

	/**
	 * Constructor
	 */
	AcceptSlavesListener(Coordinator coordinator) {
		this.coordinator = coordinator;
	}

	public final void onAccept(SocketChannel channel) {
		InetAddress address = channel.socket().getInetAddress();

		// Remove any existing connection from the same address
		SlaveConnection slave = coordinator.findSlave(address);
		if (slave != null) {
			slave.close();
			coordinator.slaves.remove(slave);
		}

		// Deny blacklisted slaves
		if (AddressBlacklist.getInstance().containsAddress(address.getHostAddress())) {
			coordinator.log("Coordinator", AddressUtils.format(address) + " blacklisted, ignoring");
			StreamUtils.closeQuietly(channel);
			return;
		}

		// Create a new state machine for this slave
		try {
			channel.configureBlocking(false);
			coordinator.slaves.add(new SlaveConnection(coordinator, channel));
		} catch (IOException e) {
			e.printStackTrace();
			StreamUtils.closeQuietly(channel);
			return;
		}
	}

	public final void onReady(SelectionKey key) {
	}

	@Override
	public final String toString() {
		return "Accepting Slaves";
	}

}
