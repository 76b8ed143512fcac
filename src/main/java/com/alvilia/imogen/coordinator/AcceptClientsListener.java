package com.alvilia.imogen.coordinator;

import com.alvilia.collect.AddressUtils;
import com.alvilia.imogen.io.StreamUtils;
import com.alvilia.imogen.io.nexus.SocketListener;
import com.alvilia.imogen.slave.AddressBlacklist;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * Accepts connections from clients.
 */
final class AcceptClientsListener implements SocketListener {

	/** The coordinator that handles all builder requests */
	private Coordinator coordinator;

	/**
	 * Constructor
	 */
	AcceptClientsListener(Coordinator coordinator) {
		this.coordinator = coordinator;
	}

	public final void onAccept(SocketChannel channel) {
		InetAddress address = channel.socket().getInetAddress();

		// Remove any existing connection from the same address
		ClientConnection client = null;
		for (Iterator i = coordinator.clients.iterator(); i.hasNext();) {
			ClientConnection c;
			if ((c = (ClientConnection) i.next()).getAddress().equals(address)) {
				client = c;
				break;
			}
		}
		if (client != null) {
			client.close();
			coordinator.clients.remove(client);
		}

		// Deny blacklisted clients
		if (AddressBlacklist.getInstance().containsAddress(address.getHostAddress())) {
			coordinator.log("Coordinator", AddressUtils.format(address) + " blacklisted, ignoring");
			StreamUtils.closeQuietly(channel);
			return;
		}

		// Create a new state machine for this client
		try {
			channel.configureBlocking(false);
			coordinator.clients.add(new ClientConnection(coordinator, channel));

			// Assign clients to any idle slaves
			coordinator.assignClients();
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
		return "Accepting Clients";
	}

}
