/*
 * Writes the slave's status, serialized with '|' separators, to the coordinator as one string. It
 * then hands the connection back to its command receiver, so each request gets one status reply.
 */
package com.alvilia.imogen.slave.net;

import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.WriteStringState;
import com.alvilia.imogen.slave.Slave;
import com.alvilia.imogen.utils.StringMap;

final class InfoSender extends WriteStringState {
	private CoordinatorConnection connection; 
	private final Slave slave;

	InfoSender(CoordinatorConnection connection, Slave slave) {
		this.connection = connection;
		this.slave = slave;
	}
    
	@Override
	public final void enter(final ChannelStateMachine machine) {
		final StringMap status = slave.getStatus();
		// The text is set before super.enter so the base write state has it when it starts.
		setText(status.serialize('|'));
		super.enter(machine);
	}

	/**
	 * After sending the message, we need to wait for another request from coordinator. 
	 */
	@Override
	public final void exit(ChannelStateMachine machine) {
		super.exit(machine);
		connection.pushState(connection.commandReceiver);
	}
	@Override
	public final String toString() {
		return "Sending Info";
	}
}
