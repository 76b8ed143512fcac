package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.io.nexus.ChannelAcceptor;

import java.nio.channels.SocketChannel;

/**
 * Accepts slave status connections.
 */
final class SlaveStatusAcceptor implements ChannelAcceptor {
	/** Cached coordinator instance. */
	private Coordinator coordinator;
	
	/**
	 * Creates a new slave reporting acceptor, which accepts slaves.
	 * @param coordinator The coordinator to tell about aspects of new slaves.
	 */
	SlaveStatusAcceptor(Coordinator coordinator) {
		this.coordinator = coordinator;
	}

	/**
	 * Accepts a connecting slave.
	 */
	public final void accept(SocketChannel channel) {
		// Status connections go to acceptSlaveStatus, kept apart from the ordinary slave path in
		// acceptSlave.
		this.coordinator.acceptSlaveStatus(channel);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		// Fixed label naming this acceptor's role.
		return "Accepting Slaves Status";
	}
}
