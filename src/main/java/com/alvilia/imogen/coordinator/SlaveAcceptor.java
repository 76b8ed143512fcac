package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.io.nexus.ChannelAcceptor;

import java.nio.channels.SocketChannel;

/**
 * Accepts new slave connections.
 */
final class SlaveAcceptor implements ChannelAcceptor {
	/** Cached coordinator instance. */
	private Coordinator coordinator;
	
	/**
	 * Creates a new slave acceptor, which accepts slaves.
	 * @param coordinator The coordinator to tell about aspects of new slaves.
	 */
	SlaveAcceptor(Coordinator coordinator) {
		this.coordinator = coordinator;
	}

	/**
	 * Accepts a connecting slave.
	 */
	public final void accept(SocketChannel channel) {
		// Everything about the new channel is left to the coordinator, through a path separate
		// from clients.
		this.coordinator.acceptSlave(channel);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		// Fixed label naming this acceptor's role.
		return "Accepting Slaves";
	}
}
