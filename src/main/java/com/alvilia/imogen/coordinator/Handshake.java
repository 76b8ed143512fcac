/*
 * Reads the job's first string as an information map, records its address and port, then switches
 * the channel to the job's handler and queues the job.
 */
package com.alvilia.imogen.coordinator;

import com.alvilia.imogen.d.a.socketstate.ChannelStateMachine;
import com.alvilia.imogen.d.a.socketstate.ReadStringState;
import com.alvilia.imogen.utils.StringMap;

final class Handshake extends ReadStringState {
	private Slave2 job;
	private final Coordinator parent;

	Handshake(Slave2 slave, Coordinator parent) {
		job = slave;
		this.parent = parent;
	}

	public final void exit(ChannelStateMachine channel) {
		job.info = StringMap.deserialize( getText() );
		job.info.put( "address", job.peer.getAddress().getHostAddress() );
		job.port = job.info.getInt( "port", 8111 );
		channel.pushState( job.handler );
		job.log( "info = " + getText() );
		// addJob runs last so the job's peer and port are already set, since addJob uses them to
		// find and close a repeat job.
		parent.addJob( job );
	}
}
