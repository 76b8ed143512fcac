package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.io.nexus.ChannelAcceptor;

import java.nio.channels.SocketChannel;

/**
 * Accepts new client connections.
 */
final class ClientAcceptor implements ChannelAcceptor {
	/** Cached coordinator instance. */
	private Coordinator coordinator;
	
	/**
	 * Creates a new client acceptor, which accepts clients.
	 * @param coordinator The coordinator to tell about aspects of new clients.
	 */
	ClientAcceptor(Coordinator coordinator) {
		this.coordinator = coordinator;
	}

	/**
	 * Accepts a connecting client.
	 */
	public final void accept(SocketChannel channel) {
		// Everything about the new channel, including building its connection object, is left to
		// the coordinator.
		this.coordinator.acceptJob(channel);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		// Fixed label naming this acceptor's role.
		return "Accepting Clients";
	}
}
