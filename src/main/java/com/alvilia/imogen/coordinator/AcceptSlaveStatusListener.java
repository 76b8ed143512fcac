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
 * Accepts status connections from slaves.
 */
final class AcceptSlaveStatusListener implements SocketListener {

	/** The coordinator that handles the slaves */
	private Coordinator coordinator;

	/**
	 * Constructor
	 */
	AcceptSlaveStatusListener(Coordinator coordinator) {
		this.coordinator = coordinator;
	}

	public final void onAccept(SocketChannel channel) {
		InetAddress address = channel.socket().getInetAddress();

		// Deny blacklisted slaves
		if (AddressBlacklist.getInstance().containsAddress(address.getHostAddress())) {
			coordinator.log("Coordinator", AddressUtils.format(address) + " blacklisted, ignoring");
			StreamUtils.closeQuietly(channel);
			return;
		}

		// Find the slave connection
		SlaveConnection con = coordinator.findSlave(address);

		// Create a new state machine for this status incoming
		if (con != null) {
			try {
				channel.configureBlocking(false);
				con.setStatusConnection(new StatusConnection(coordinator, channel));

				// Assign clients to any idle slaves
				coordinator.assignClients();
			} catch (IOException e) {
				e.printStackTrace();
				StreamUtils.closeQuietly(channel);
				return;
			}
		} else {
			StreamUtils.closeQuietly(channel);
		}
	}

	public final void onReady(SelectionKey key) {
	}

	@Override
	public final String toString() {
		return "Accepting Slaves Status";
	}
}
